// Part of the stubs/server stand-in for the maker's servers: what every path group's handler shares.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * One path group of the server. A subclass answers in serve(); an exception there answers 500.
 * Each request is kept in the server's getRequests() and printed as one line: method, URI and the
 * code answered.
 */
abstract class StubHandler implements HttpHandler {

    /**
     * Written in a data file where a value must point back at this server (e.g. an API base URL);
     * readData puts the server's address in its place.
     */
    static final String SERVER_PLACEHOLDER = "{server}";

    protected final StubServer mServer;

    StubHandler(StubServer server) {
        mServer = server;
    }

    protected abstract void serve(HttpExchange exchange) throws Exception;

    @Override
    public final void handle(HttpExchange exchange) throws IOException {
        mServer.getRequests().add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            serve(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /**
     * The data file's text, with {server} replaced by this server's address as the request reached
     * it (its Host header).
     */
    protected String readData(HttpExchange exchange, String fileName) throws IOException {
        String text = new String(Files.readAllBytes(mServer.getDataFile(fileName).toPath()), StandardCharsets.UTF_8);
        return text.replace(SERVER_PLACEHOLDER, "http://" + exchange.getRequestHeaders().getFirst("Host"));
    }

    /**
     * The query parameters of the request, decoded; the last one wins for a repeated name.
     */
    protected static Map<String, String> getQueryParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    /**
     * Answers code with body (UTF-8); a null body answers with no body (e.g. 304).
     */
    protected static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

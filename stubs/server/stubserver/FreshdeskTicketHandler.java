// Stands in for the Freshdesk ticket API (FreshdeskApi.createTicket): stores each ticket with its attachments.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * POST /api/v2/tickets with a multipart form as FreshdeskApi sends it: the fields product_id,
 * subject, description, priority, status, name, email, phone, and files as attachments[]. The
 * ticket is kept in the data folder as tickets/&lt;id&gt;/ticket.json (the fields, and each
 * attachment's name, size and content type) with its files in tickets/&lt;id&gt;/attachments/.
 * The answer is the API's: 201 and the created ticket as JSON, with its id.
 */
public class FreshdeskTicketHandler extends StubHandler {

    public static final String PATH = "/api/v2/tickets";

    static final String TICKETS_DIR = "tickets";

    FreshdeskTicketHandler(StubServer server) {
        super(server);
    }

    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        File ticketDir;
        synchronized (this) {
            File ticketsDir = mServer.getDataFile(TICKETS_DIR);
            String[] existing = ticketsDir.list();
            ticketDir = new File(ticketsDir, String.valueOf(existing == null ? 1 : existing.length + 1));
            Files.createDirectories(ticketDir.toPath());
        }
        JSONObject ticket = new JSONObject().put("id", Long.parseLong(ticketDir.getName()));
        JSONArray attachments = new JSONArray();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        for (byte[] part : split(body, boundary.getBytes(StandardCharsets.ISO_8859_1))) {
            int headersEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (headersEnd < 0) {
                continue;
            }
            String headers = new String(part, 0, headersEnd, StandardCharsets.UTF_8);
            // the part's content runs up to the CRLF before the next boundary
            byte[] content = Arrays.copyOfRange(part, headersEnd + 4, part.length - 2);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            if (fileName == null) {
                ticket.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                File file = new File(ticketDir, "attachments/" + new File(fileName).getName());
                Files.createDirectories(file.getParentFile().toPath());
                Files.write(file.toPath(), content);
                attachments.put(new JSONObject().put("name", file.getName()).put("size", content.length)
                        .put("content_type", partContentType(headers)));
            }
        }
        ticket.put("attachments", attachments);
        Files.write(new File(ticketDir, "ticket.json").toPath(), ticket.toString(2).getBytes(StandardCharsets.UTF_8));
        send(exchange, 201, "application/json", ticket.toString());
    }

    /**
     * The parts between the boundary lines, each starting after its boundary's CRLF.
     */
    private static List<byte[]> split(byte[] body, byte[] boundary) {
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int from = start + boundary.length + 2;
            int next = indexOf(body, boundary, from);
            if (next < 0) {
                break;
            }
            parts.add(Arrays.copyOfRange(body, from, next));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * A quoted parameter of the Content-Disposition header, e.g. name="subject"; null when absent.
     */
    private static String headerParam(String headers, String param) {
        String key = " " + param + "=\"";
        int start = headers.indexOf(key);
        if (start < 0) {
            return null;
        }
        start += key.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static String partContentType(String headers) {
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-type:")) {
                return line.substring("content-type:".length()).trim();
            }
        }
        return "application/octet-stream";
    }
}

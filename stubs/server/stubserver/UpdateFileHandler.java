// Stands in for the maker's download server of app updates: serves the update file that com_AppUpdate in remote_config.json names.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * GET /update/&lt;file name&gt;: the data folder's file of that name (e.g. the placeholder APK
 * melbenex.apk), as it is; 404 when the data folder holds no such file.
 */
public class UpdateFileHandler extends StubHandler {

    public static final String PATH = "/update";

    UpdateFileHandler(StubServer server) {
        super(server);
    }

    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        // only the last path segment, so a request never reaches outside the data folder
        File file = mServer.getDataFile(new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "No file " + file.getName());
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 200");
        exchange.getResponseHeaders().set("Content-Type", contentType != null ? contentType : "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

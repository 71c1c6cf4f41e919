// Stands in for the maker's remote-config server (TrcApi): answers a trc id's config from remote_config.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

/**
 * GET /api/v1/config/&lt;trc id&gt;?product_code=..&amp;last_config_id=..&amp;... as TrcApi sends it. The
 * answer is the trc id's entry of remote_config.json, {"version_tag": .., "config": {..}}, which
 * TrcApi parses; 304 with no body when last_config_id is already that version_tag; 404 for a trc
 * id that the file does not hold.
 */
public class RemoteConfigHandler extends StubHandler {

    public static final String PATH = "/api/v1/config";

    static final String DATA_FILE = "remote_config.json";

    RemoteConfigHandler(StubServer server) {
        super(server);
    }

    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        String trcId = exchange.getRequestURI().getPath().substring(PATH.length() + 1);
        JSONObject entry = new JSONObject(readData(exchange, DATA_FILE)).optJSONObject(trcId);
        if (entry == null) {
            send(exchange, 404, "text/plain", "No config for trc id " + trcId);
        } else if (entry.getString("version_tag").equals(getQueryParams(exchange).get("last_config_id"))) {
            send(exchange, 304, null, null);
        } else {
            send(exchange, 200, "application/json", entry.toString());
        }
    }
}

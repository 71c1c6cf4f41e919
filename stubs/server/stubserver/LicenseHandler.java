// Stands in for the maker's licence API (/license under the account API base): it holds no licence, so every query is refused.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

/**
 * /api/license/license_info and /api/license/find_license_status, as ThinkLicenseController sends
 * them. Every request is answered 400 with {"error_code": .., "error": ..}, the error shape that
 * ThinkLicenseController parses into a ThinkAccountApiException: the app keeps the licence it has
 * and learns of none. (A 200 answer would need the licence result's signature, which only the
 * maker's server can make.)
 */
public class LicenseHandler extends StubHandler {

    public static final String PATH = "/api/license";

    /**
     * This server's own error code for "no licence": the app only logs it.
     */
    static final int ERROR_NO_LICENSE = 400900;

    LicenseHandler(StubServer server) {
        super(server);
    }

    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        JSONObject error = new JSONObject().put("error_code", ERROR_NO_LICENSE).put("error", "No licence");
        send(exchange, 400, "application/json", error.toString());
    }
}

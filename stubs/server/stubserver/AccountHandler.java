// Stands in for the maker's account API (/account under the account API base): login with the code that VerificationCodeHandler sent.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /api/account/login (form fields email, verify_code) and /api/account/phone_login
 * (phone_number, verify_code), as ThinkAccountApi sends them. The code that this server last sent
 * to that email or phone logs in: 200 with the user (user_id, name, token, active), under
 * "account" with its email for an email login, at the top level with its phone_number for a phone
 * login, as ThinkAccountApi parses them. The same email or phone is the same user id each time; each
 * login gets a new token. Any other code is refused as the API refuses it: 400 with error_code
 * 400109 (email) or 400110 (phone). The request signatures are not checked. Other /account paths
 * answer 404.
 */
public class AccountHandler extends StubHandler {

    public static final String PATH = "/api/account";

    static final int ERROR_EMAIL_VERIFY_CODE_INVALID = 400109;
    static final int ERROR_PHONE_VERIFY_CODE_INVALID = 400110;

    private final Map<String, String> mUserIds = new ConcurrentHashMap<>();

    AccountHandler(StubServer server) {
        super(server);
    }

    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        boolean isPhone = path.equals(PATH + "/phone_login");
        if (!isPhone && !path.equals(PATH + "/login")) {
            send(exchange, 404, "text/plain", "No such endpoint " + path);
            return;
        }
        Map<String, String> form = VerificationCodeHandler.getFormParams(exchange);
        String account = form.get(isPhone ? "phone_number" : "email");
        String code = form.get("verify_code");
        if (code == null || !code.equals(VerificationCodeHandler.getSentCode(mServer, account))) {
            JSONObject error = new JSONObject()
                    .put("error_code", isPhone ? ERROR_PHONE_VERIFY_CODE_INVALID : ERROR_EMAIL_VERIFY_CODE_INVALID)
                    .put("error", "Invalid verification code");
            send(exchange, 400, "application/json", error.toString());
            return;
        }
        JSONObject user = new JSONObject()
                .put("user_id", mUserIds.computeIfAbsent(account, a -> String.valueOf(10001 + mUserIds.size())))
                .put("name", account)
                .put("token", UUID.randomUUID().toString().replace("-", ""))
                .put("active", 1);
        if (isPhone) {
            send(exchange, 200, "application/json", user.put("phone_number", account).toString());
        } else {
            send(exchange, 200, "application/json", new JSONObject().put("account", user.put("email", account)).toString());
        }
    }
}

// Stands in for the maker's sign-in code senders (/mail and /phone under the account API base): no mail or text message goes out; the code is logged and kept.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /api/mail/send_verification_email (form field email) and
 * /api/phone/send_verification_message (form field phone_number), as ThinkAccountApi sends them.
 * Each makes a new six-digit code for that email or phone, prints it to the server's output and
 * keeps it in memory, where it replaces the one sent before; AccountHandler accepts it at login.
 * The answer is {"status": "success"}, with the code as verify_code for an email, as
 * ThinkAccountApi parses it. A request without that field is answered 500.
 */
public class VerificationCodeHandler extends StubHandler {

    public static final String MAIL_PATH = "/api/mail";
    public static final String PHONE_PATH = "/api/phone";

    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * The last code sent, per server, per email address or phone number.
     */
    private static final Map<StubServer, Map<String, String>> sCodes = new ConcurrentHashMap<>();

    VerificationCodeHandler(StubServer server) {
        super(server);
    }

    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = getFormParams(exchange);
        String account;
        if (path.equals(MAIL_PATH + "/send_verification_email")) {
            account = form.get("email");
        } else if (path.equals(PHONE_PATH + "/send_verification_message")) {
            account = form.get("phone_number");
        } else {
            send(exchange, 404, "text/plain", "No such endpoint " + path);
            return;
        }
        String code = String.format("%06d", sRandom.nextInt(1_000_000));
        sCodes.computeIfAbsent(mServer, server -> new ConcurrentHashMap<>()).put(account, code);
        System.out.println("Verification code for " + account + ": " + code);
        JSONObject answer = new JSONObject().put("status", "success");
        if (path.startsWith(MAIL_PATH)) {
            answer.put("verify_code", code);
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    /**
     * The last code that this server sent to the email address or phone number, or null.
     */
    public static String getSentCode(StubServer server, String account) {
        Map<String, String> codes = sCodes.get(server);
        return codes == null ? null : codes.get(account);
    }

    /**
     * The fields of the request's form body (application/x-www-form-urlencoded), decoded.
     */
    static Map<String, String> getFormParams(HttpExchange exchange) throws Exception {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}

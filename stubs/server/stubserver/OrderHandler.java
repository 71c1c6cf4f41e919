// Stands in for the maker's order API (/order under the account API base): products from order_products.json, orders kept in memory, never paid.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * /api/order/&lt;name&gt; as ThinkPurchaseApi sends it. The product lists come from
 * order_products.json. An order is created for what the app sends and kept in memory, and nothing
 * pays it: a WeChat trade answers NOTPAY and confirming an in-house order answers 400506 (payment
 * not completed). Google Play purchase tokens and WeChat contracts are looked up in the data file,
 * which lists none as shipped: an unlisted token is invalid (400906), an unlisted order has no
 * contract. track_purchase answers a new track_id. Errors are {"error_code": .., "error": ..}, as
 * the app parses them. This server holds no signing key, so no answer carries a signature: of a
 * listed "purchased" token the app accepts only an in-app item's confirm, which it does not check.
 */
public class OrderHandler extends StubHandler {

    public static final String PATH = "/api/order";

    public static final String DATA_FILE = "order_products.json";

    private static final int ERROR_PAY_STATUS_NOT_COMPLETED = 400506;
    private static final int ERROR_LICENSE_PLAY_PRO_KEY_NOT_BIND = 400904;
    private static final int ERROR_PLAY_PURCHASE_TOKEN_INVALID = 400906;
    private static final int ERROR_PLAY_PURCHASE_TOKEN_BIND_WITH_OTHER_ACCOUNT = 400907;
    private static final int ERROR_PLAY_PURCHASE_SUBSCRIPTION_EXPIRE = 400908;

    private final AtomicInteger mLastOrderNumber = new AtomicInteger();
    /**
     * Order id -> the form it was created with (payment_channel, license_product_item_id, ...).
     */
    private final Map<String, Map<String, String>> mOrders = new ConcurrentHashMap<>();
    private final Set<String> mCancelledContracts = ConcurrentHashMap.newKeySet();
    private final AtomicInteger mLastTrackId = new AtomicInteger();

    OrderHandler(StubServer server) {
        super(server);
    }

    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        List<String> path = Arrays.asList(exchange.getRequestURI().getPath().substring(PATH.length() + 1).split("/"));
        Map<String, String> form = "POST".equals(exchange.getRequestMethod()) ? readForm(exchange) : getQueryParams(exchange);
        JSONObject data = new JSONObject(readData(exchange, DATA_FILE));
        switch (path.get(0)) {
            case "inhouse_product_items":
                sendOk(exchange, inhouseProductItems(data.getJSONObject("inhouse_product_items"), form.get("sku_str")));
                break;
            case "iab_product_items":
                sendOk(exchange, data.getJSONObject("iab_product_items"));
                break;
            case "order_inhouse_license": {
                String orderId = "order-" + mLastOrderNumber.incrementAndGet();
                mOrders.put(orderId, form);
                sendOk(exchange, new JSONObject().put("order_id", orderId));
                break;
            }
            case "generate_wechat_prepay_info":
            case "generate_wechat_preentrust_info":
                weChatPayInfo(exchange, path.get(0), form.get("order_number"));
                break;
            case "query_wechat_trade":
                // WeChat's trade state of an order that nobody paid
                sendOk(exchange, new JSONObject().put("result", "NOTPAY"));
                break;
            case "query_wechat_contract_trade":
                sendOk(exchange, new JSONObject().put("result", contractResult(data, form.get("out_trade_no"))));
                break;
            case "wechat_cancel": {
                String orderNumber = form.get("out_trade_no");
                boolean cancelled = "failure_contract_not_pay".equals(contractResult(data, orderNumber));
                if (cancelled) {
                    mCancelledContracts.add(orderNumber);
                }
                sendOk(exchange, new JSONObject().put("result", cancelled ? "success" : "failure"));
                break;
            }
            case "track_purchase":
                sendOk(exchange, new JSONObject().put("track_id", String.valueOf(mLastTrackId.incrementAndGet())));
                break;
            case "confirm_order":
                sendError(exchange, ERROR_PAY_STATUS_NOT_COMPLETED, "Order " + form.get("order_id") + " is not paid");
                break;
            case "confirm_iab_subscription":
                confirmPlayPurchase(exchange, data, form.get("purchase_token"));
                break;
            case "confirm_iab_inapp":
                confirmPlayPurchase(exchange, data, form.get("iab_purchase_token"));
                break;
            case "refund_pro_key":
                // no pro key licence is bound to any account here
                sendError(exchange, ERROR_LICENSE_PLAY_PRO_KEY_NOT_BIND, "No pro key licence bound");
                break;
            default:
                sendError(exchange, 404, "No order endpoint " + path.get(0));
        }
    }

    /**
     * The in-house list without its WeChat contract items; with sku_str (the ids that the app's
     * remote config names), only those items.
     */
    private static JSONObject inhouseProductItems(JSONObject products, String skuStr) throws JSONException {
        List<String> skus = skuStr == null ? null : Arrays.asList(skuStr.split(","));
        JSONArray all = products.getJSONArray("inhouse_product_items");
        JSONArray items = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (skus == null ? !item.optBoolean("is_wechat_contract") : skus.contains(item.getString("product_item_id"))) {
                items.put(item);
            }
        }
        return new JSONObject(products.toString()).put("inhouse_product_items", items);
    }

    /**
     * What the app hands to the WeChat SDK for an order this server created; the stand-in has no
     * merchant key, so it signs nothing.
     */
    private void weChatPayInfo(HttpExchange exchange, String name, String orderNumber) throws IOException, JSONException {
        if (!mOrders.containsKey(orderNumber)) {
            sendError(exchange, 404, "No order " + orderNumber);
            return;
        }
        JSONObject info = new JSONObject().put("appid", "YOUR_WECHAT_APP_ID").put("partnerid", "stub-merchant")
                .put("noncestr", Long.toHexString(System.nanoTime()));
        if (name.equals("generate_wechat_prepay_info")) {
            info.put("prepayid", "prepay-" + orderNumber).put("package", "Sign=WXPay")
                    .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("sign", "");
            sendOk(exchange, new JSONObject().put("wechat_prepay_info", info));
        } else {
            info.put("pre_entrustweb_id", "preentrust-" + orderNumber).put("package", "Sign=WXPay");
            sendOk(exchange, new JSONObject().put("pre_entrust_info", info));
        }
    }

    /**
     * wechat_contracts in the data file: out_trade_no -> "not_paid" for a contract signed and not
     * paid. Once cancelled here it answers failure_contract_cancel.
     */
    private String contractResult(JSONObject data, String orderNumber) {
        JSONObject contracts = data.optJSONObject("wechat_contracts");
        if (contracts == null || !"not_paid".equals(contracts.optString(orderNumber))) {
            return "failure_not_contract";
        }
        return mCancelledContracts.contains(orderNumber) ? "failure_contract_cancel" : "failure_contract_not_pay";
    }

    /**
     * play_purchases in the data file: purchase token -> "purchased", "expired" or
     * "other_account" (bound to another account).
     */
    private static void confirmPlayPurchase(HttpExchange exchange, JSONObject data, String token) throws IOException, JSONException {
        JSONObject purchases = data.optJSONObject("play_purchases");
        String state = purchases == null ? "" : purchases.optString(token);
        switch (state) {
            case "purchased":
                sendOk(exchange, new JSONObject().put("payment_result", "success"));
                break;
            case "expired":
                sendError(exchange, ERROR_PLAY_PURCHASE_SUBSCRIPTION_EXPIRE, "Subscription expired");
                break;
            case "other_account":
                sendError(exchange, ERROR_PLAY_PURCHASE_TOKEN_BIND_WITH_OTHER_ACCOUNT, "Purchase bound to another account");
                break;
            default:
                sendError(exchange, ERROR_PLAY_PURCHASE_TOKEN_INVALID, "Invalid purchase token");
        }
    }

    private static void sendOk(HttpExchange exchange, JSONObject body) throws IOException {
        send(exchange, 200, "application/json", body.toString());
    }

    private static void sendError(HttpExchange exchange, int errorCode, String error) throws IOException, JSONException {
        send(exchange, errorCode == 404 ? 404 : 400, "application/json",
                new JSONObject().put("error_code", errorCode).put("error", error).toString());
    }

    /**
     * The application/x-www-form-urlencoded body, decoded; the last one wins for a repeated name.
     */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}

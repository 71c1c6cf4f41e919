/*
 * Files a support ticket by posting a multipart form to a help-desk tickets endpoint and returns
 * whether the server accepted it. The single-file createTicket wraps its file in a list and calls
 * the list version. That version builds the form, types each attachment through getMediaType, adds
 * basic auth, and sends the request synchronously on a fresh client from getHttpClient.
 */
package com.welvelix.common;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FreshdeskApi {

    private static final ThLog gDebug = ThLog.createCommonLogger("FreshdeskApi");

    private static final String URL_TICKETS = "https://%s.freshdesk.com/api/v2/tickets";

    /**
     * Null unless setTicketsUrl is called: then that URL (e.g. a local server's
     * "http://127.0.0.1:8080/api/v2/tickets") is used instead of URL_TICKETS.
     */
    private static String gTicketsUrl = null;

    /**
     * Passing null restores the domain-based URL. Because the field is static, the change applies
     * to every instance and every later request.
     */
    public static void setTicketsUrl(String ticketsUrl) {
        gTicketsUrl = ticketsUrl;
    }

    private String mDomain;
    private String mApiKey;
    private String mProductId;

    public FreshdeskApi(String domain, String apiKey, String productId) {
        mDomain = domain;
        mApiKey = apiKey;
        mProductId = productId;
    }

    public boolean createTicket(String subject, String description, String email, String phone, String name, File attachment) {
        List<File> attachments = null;
        if (attachment != null) {
            attachments = new ArrayList<>();
            attachments.add(attachment);
        }
        return createTicket(subject, description, email, phone, name, attachments);
    }

    /**
     * Blocks on network I/O, so it must be called off the main thread. It returns false for a
     * missing attachment, a non-success response or an IOException.
     */
    public boolean createTicket(String subject, String description, String email, String phone, String name, List<File> attachments) {
        if (description != null) {
            // Turns line breaks into HTML breaks, so "a\r\nb" becomes "a<br/>b". A CRLF pair is
            // matched as one unit, so it yields a single tag rather than two.
            description = description.replaceAll("(\\r\\n|\\n)", "<br/>");
        }

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("product_id", mProductId)
                .addFormDataPart("subject", subject)
                .addFormDataPart("description", description != null ? description : "")
                .addFormDataPart("priority", String.valueOf(1))
                .addFormDataPart("status", String.valueOf(2))
                .addFormDataPart("name", name);
        if (!TextUtils.isEmpty(email)) {
            builder.addFormDataPart("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            builder.addFormDataPart("phone", phone);
        }
        if (attachments != null) {
            for (File file : attachments) {
                // Null entries are skipped, but a single nonexistent file aborts the whole ticket
                // before any request is sent.
                if (file == null) {
                    continue;
                }
                if (!file.exists()) {
                    gDebug.e("Attachment file does not exit!");
                    return false;
                }
                MediaType fileMediaType = getMediaType(file.toURI());
                builder.addFormDataPart("attachments[]", file.getName(), RequestBody.create(fileMediaType, file));
            }
        }

        // The API key is sent as the basic-auth user name with the fixed password X, so the header
        // carries the base64 of the key followed by ":X".
        String authorization = Credentials.basic(mApiKey, "X");
        Request request = new Request.Builder().url(gTicketsUrl != null ? gTicketsUrl : String.format(URL_TICKETS, mDomain))
                .header("Content-Type", "multipart/form-data")
                .header("Authorization", authorization)
                .post(builder.build())
                .build();

        try {
            Response response = getHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                gDebug.d("Response success, code: " + response.code() + (responseBody == null ? "" : ", body, " + responseBody.string()));
                return true;
            } else {
                ResponseBody responseBody = response.body();
                gDebug.e("Request failed, responseCode: " + response.code() + (responseBody == null ? "" : ", body: " + responseBody.string()));
            }
        } catch (IOException e) {
            gDebug.e(e);
        }
        return false;
    }

    private MediaType getMediaType(URI inputUri) {
        String mimeType;
        String url = inputUri.toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // Lowercasing lets an extension such as PDF resolve the same way as pdf. When no type is
        // found, the part is sent as application/octet-stream.
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        return MediaType.parse(mimeType);
    }

    private OkHttpClient getHttpClient() {
        // A new client is built for each ticket, so no connection pool is shared between calls,
        // and cache(null) turns off response caching.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null);
        return OkHttpTls12.enableTls12OnPreLollipop(builder).build();
    }
}

/*
 * Sends HTTPS JSON requests to a fixed base URL on a pool of background threads and returns each
 * result on the main thread through a two-method callback. get and post build the path or body,
 * and both pass into request, which attaches the stored session cookie, writes any body, reads the
 * reply and turns the status code or exception into onSuccess or a readable onError message. Every
 * response's Set-Cookie headers are scanned so that a new PHPSESSID replaces the stored one.
 * AppPreferences holds that cookie and also the JSON cache used by cache and cached.
 */
package org.lorsano.inclusivehub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {

    /**
     * Both methods run on the main thread. A request whose work finishes normally or throws an
     * Exception ends with exactly one of them.
     */
    interface Callback {
        void onSuccess(JSONObject response);

        void onError(String message);
    }

    /**
     * Endpoints are appended as they are, so "users.php" becomes BASE_URL + "users.php".
     */
    static final String BASE_URL = "https://portal.example/api/";

    private static final String USER_AGENT = "OTUDERE-Android-Native/2.0";

    private static final String LOG_TAG = "OTUDERE_API";

    private final AppPreferences preferences;

    /**
     * Up to four requests run at once and later ones wait in the queue, so callbacks can arrive in
     * a different order from the calls.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    /**
     * Bound to the main looper so callback code can touch the UI directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    ApiClient(Context context) {
        preferences = new AppPreferences(context);
    }

    /**
     * The action is URL-encoded and becomes the only query parameter. For example, "list all"
     * gives "endpoint?action=list+all". A null or empty action leaves the path unchanged.
     */
    void get(String endpoint, String action, Callback callback) {
        String path = endpoint;
        if (action != null && !action.isEmpty()) {
            path += "?action=" + encode(action);
        }

        request("GET", path, null, callback);
    }

    void post(
            String endpoint,
            String action,
            JSONObject body,
            Callback callback
    ) {
        // The action is written into the caller's body object itself and replaces any existing
        // "action" key. If put throws, the body is sent without it.
        try {
            if (action != null && !action.isEmpty()) {
                body.put("action", action);
            }
        } catch (JSONException ignored) {
        }

        request("POST", endpoint, body, callback);
    }

    void clearSession() {
        preferences.clearSession();
    }

    void cache(String key, JSONObject value) {
        preferences.cacheJson(key, value.toString());
    }

    /**
     * Returns null when nothing was cached, since the store gives back an empty string, or when
     * the stored text no longer parses as JSON.
     */
    JSONObject cached(String key) {
        String value = preferences.cachedJson(key);

        if (value.isEmpty()) {
            return null;
        }

        try {
            return new JSONObject(value);
        } catch (JSONException ignored) {
            return null;
        }
    }

    private void request(
            String method,
            String endpoint,
            JSONObject body,
            Callback callback
    ) {
        // All network work happens on an executor thread; only the deliver methods touch the main
        // thread.
        executor.execute(() -> {
            HttpsURLConnection connection = null;

            try {
                URL url = new URL(BASE_URL + endpoint);

                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod(method);
                // A connect wait over 15 s or a read wait over 25 s throws SocketTimeoutException,
                // which the catch below reports as a slow response.
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(25_000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", USER_AGENT);

                // An empty string means no session has been saved yet, so no Cookie header is
                // sent.
                String cookie = preferences.sessionCookie();
                if (!cookie.isEmpty()) {
                    connection.setRequestProperty("Cookie", cookie);
                }

                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty(
                            "Content-Type",
                            "application/json; charset=UTF-8"
                    );

                    // The byte length, not the character count, sets Content-Length. For example,
                    // "é" counts as two bytes.
                    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                    connection.setFixedLengthStreamingMode(bytes.length);

                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(bytes);
                    }
                }

                // The cookie is saved before the body is read, so even error responses can refresh
                // the session.
                int status = connection.getResponseCode();
                Log.i(LOG_TAG, method + " " + endpoint + " returned HTTP " + status);
                saveSessionCookie(connection.getHeaderFields());

                // Error statuses deliver their body through the error stream.
                InputStream stream = status >= 200 && status < 400
                        ? connection.getInputStream()
                        : connection.getErrorStream();

                // read returns an empty string when the error stream is null, which leads to the
                // empty-response error below.
                String responseText = read(stream);

                // This exception falls through to the final catch and reaches the user as the
                // generic connection message.
                if (responseText.trim().isEmpty()) {
                    throw new IllegalStateException(
                            "The server returned an empty response."
                    );
                }

                // A body that is not a JSON object throws JSONException and is reported as an
                // unexpected response.
                JSONObject response = new JSONObject(responseText);

                // Only 2xx counts as success. A 3xx or error status with a JSON body goes to
                // onError, using its "message" field or, for example, "Server error 404".
                if (status >= 200 && status < 300) {
                    deliverSuccess(callback, response);
                    return;
                }

                deliverError(
                        callback,
                        response.optString("message", "Server error " + status)
                );

            } catch (SSLHandshakeException e) {
                Log.e(LOG_TAG, "TLS certificate validation failed for "
                        + endpoint, e);

                deliverError(
                        callback,
                        "OTUDERE's secure certificate could not be verified. "
                                + "Turn on Automatic date and time in your phone "
                                + "settings, then try again."
                );

            } catch (UnknownHostException e) {
                Log.e(LOG_TAG, "DNS lookup failed for " + endpoint, e);

                deliverError(
                        callback,
                        "Your phone could not find portal.example. "
                                + "Switch between Wi-Fi and mobile data, "
                                + "then try again."
                );

            } catch (SocketTimeoutException e) {
                Log.e(LOG_TAG, "Request timed out for " + endpoint, e);

                deliverError(
                        callback,
                        "OTUDERE took too long to respond. "
                                + "Please try again in a moment."
                );

            } catch (ConnectException e) {
                Log.e(LOG_TAG, "Connection failed for " + endpoint, e);

                deliverError(
                        callback,
                        "Your phone could not reach the OTUDERE server. "
                                + "Switch between Wi-Fi and mobile data, "
                                + "then try again."
                );

            } catch (JSONException e) {
                Log.e(LOG_TAG, "Invalid JSON from " + endpoint, e);

                deliverError(
                        callback,
                        "The server returned an unexpected response. "
                                + "Please try again."
                );

            } catch (Exception e) {
                Log.e(LOG_TAG, "Unexpected connection failure for "
                        + endpoint, e);

                deliverError(
                        callback,
                        "Unable to connect securely to OTUDERE. "
                                + "Check your internet connection and try again."
                );

            } finally {
                // Runs on every path, including the early return after a success.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * The null-key header holds the status line, so it is skipped. Only the first cookie starting
     * with PHPSESSID= is kept, with its attributes removed: "PHPSESSID=ab1; path=/; HttpOnly" is
     * stored as "PHPSESSID=ab1". If no such cookie arrives, the stored one stays.
     */
    private void saveSessionCookie(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() == null
                    || !"set-cookie".equalsIgnoreCase(entry.getKey())) {
                continue;
            }

            for (String cookie : entry.getValue()) {
                if (cookie.startsWith("PHPSESSID=")) {
                    String value = cookie.split(";", 2)[0];
                    preferences.saveSessionCookie(value);
                    return;
                }
            }
        }
    }

    /**
     * Lines are joined without separators. JSON strings cannot hold raw newlines, so only
     * whitespace between tokens is lost.
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }

        return builder.toString();
    }

    private void deliverSuccess(Callback callback, JSONObject response) {
        // Posting moves the callback from the executor thread onto the main thread.
        mainHandler.post(() -> callback.onSuccess(response));
    }

    private void deliverError(Callback callback, String message) {
        mainHandler.post(() -> callback.onError(message));
    }

    /**
     * If encoding throws, the raw value is used without encoding.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ignored) {
            return value;
        }
    }
}

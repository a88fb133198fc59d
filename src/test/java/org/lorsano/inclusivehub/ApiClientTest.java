/*
 * Tests ApiClient against a MockWebServer from PortalStub.serve, where every answer is whatever
 * the field next holds, so a test sets next before the call it shapes. The test is its own
 * Callback: onSuccess and onError store the last reply or message. The helpers reset those fields,
 * start a GET and idle the main looper until one is set. The tests cover the request path, headers
 * and POST body, a session cookie kept until clearSession, the messages for error statuses and bad
 * bodies, and the cache.
 */
package org.lorsano.inclusivehub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest implements ApiClient.Callback {

    /**
     * The field is volatile because the server's dispatcher thread reads it while the test thread
     * replaces it.
     */
    private volatile MockResponse next = new MockResponse().setBody("{\"ok\":true}");

    /**
     * serve also makes this server the JVM's HTTPS proxy, so ApiClient's requests reach it.
     */
    private final MockWebServer server = PortalStub.serve(request -> next);

    private final ApiClient client = new ApiClient(RuntimeEnvironment.getApplication());

    private JSONObject response;

    private String error;

    public ApiClientTest() throws IOException {
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    @Override
    public void onSuccess(JSONObject reply) {
        response = reply;
    }

    @Override
    public void onError(String message) {
        error = message;
    }

    @Test
    public void requestsCarryActionHeadersAndBody() throws Exception {
        client.get("items.php", "list items", this);
        RecordedRequest request = takeRequest();
        // The action goes into the query string, with its space encoded as "+".
        assertEquals("/api/items.php?action=list+items", request.getPath());
        assertEquals("application/json", request.getHeader("Accept"));
        assertEquals("OTUDERE-Android-Native/2.0", request.getHeader("User-Agent"));
        // ApiClient delivers on the main looper, so the reply only lands once that looper is
        // idled.
        idleUntil(() -> response != null);
        assertTrue(response.getBoolean("ok"));

        client.post("profile.php", "save", new JSONObject().put("lga", "Ikeja"), this);
        // The POST body is the given object with an "action" field added, so {"lga":"Ikeja"}
        // arrives with "action":"save" beside it.
        JSONObject body = new JSONObject(takeRequest().getBody().readUtf8());
        assertEquals("save", body.getString("action"));
        assertEquals("Ikeja", body.getString("lga"));
    }

    @Test
    public void sessionCookieIsSentUntilCleared() throws Exception {
        // The first GET receives the cookie and the second must send it back.
        next = new MockResponse().setBody("{}").addHeader("Set-Cookie", "PHPSESSID=abc; path=/");
        get();
        // This only drains the first request, which is sent before any cookie exists.
        takeRequest();
        get();
        assertEquals("PHPSESSID=abc", takeRequest().getHeader("Cookie"));

        client.clearSession();
        get();
        assertNull(takeRequest().getHeader("Cookie"));
    }

    @Test
    public void failuresGiveTheirMessages() throws Exception {
        next = new MockResponse().setResponseCode(403).setBody("{\"message\":\"Log in first.\"}");
        assertEquals("Log in first.", get());
        next = new MockResponse().setResponseCode(500).setBody("{}");
        assertEquals("Server error 500", get());
        // An empty 200 body and a non-JSON body such as "<html>" get different messages.
        next = new MockResponse().setBody("");
        assertEquals("Unable to connect securely to OTUDERE. "
                + "Check your internet connection and try again.", get());
        next = new MockResponse().setBody("<html>");
        assertEquals("The server returned an unexpected response. Please try again.", get());
    }

    @Test
    public void cachedGivesBackWhatWasCached() throws Exception {
        client.cache("profile", new JSONObject().put("message", "Hello"));

        assertEquals("Hello", client.cached("profile").getString("message"));
        assertNull(client.cached("never"));
    }

    /** Makes a GET and waits for its reply; gives the error, if any. */
    private String get() throws InterruptedException {
        // Both fields are cleared so the wait below can't pass on an earlier call's result.
        response = null;
        error = null;
        client.get("a.php", "get", this);
        idleUntil(() -> response != null || error != null);
        return error;
    }

    /** Idles the main looper, where ApiClient delivers, until done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // A 10-second bound makes a missing reply fail the test instead of hanging it.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("not done in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the HTTP thread time to finish between idles.
            Thread.sleep(10);
        }
    }

    private RecordedRequest takeRequest() throws InterruptedException {
        RecordedRequest request;
        do {
            request = server.takeRequest(10, TimeUnit.SECONDS);
        } while (request != null && "CONNECT".equals(request.getMethod()));
        return request;
    }
}

/*
 * Stand-in for the portal server, which can't be had here: a local HTTPS server that the JVM uses
 * as its proxy, keeping the LGA and state saved in each PHPSESSID session.
 */
package org.lorsano.inclusivehub;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONException;
import org.json.JSONObject;

final class PortalStub {

    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    static MockWebServer start() throws IOException {
        return serve(new PortalStub()::answer);
    }

    /** Answers for portal.example as the JVM's trusted HTTPS proxy. */
    static MockWebServer serve(Function<RecordedRequest, MockResponse> answers)
            throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("portal.example").build();
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return "CONNECT".equals(request.getMethod()) ? peek() : answers.apply(request);
            }

            @Override
            public MockResponse peek() {
                // MockWebServer reads this to know when the CONNECT tunnel turns into TLS.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        server.start();

        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        return server;
    }

    private MockResponse answer(RecordedRequest request) {
        MockResponse response = new MockResponse().setHeader("Content-Type", "application/json");
        String cookie = String.valueOf(request.getHeader("Cookie"));
        String id = cookie.startsWith("PHPSESSID=") ? cookie.substring(10) : "";
        if (!sessions.containsKey(id)) {
            id = UUID.randomUUID().toString();
            sessions.put(id, "");
            response.addHeader("Set-Cookie", "PHPSESSID=" + id + "; path=/");
        }

        try {
            boolean post = "POST".equals(request.getMethod());
            JSONObject body = new JSONObject(post ? request.getBody().readUtf8() : "{}");
            String action = post ? body.optString("action")
                    : request.getRequestUrl().queryParameter("action");

            if ("save".equals(action)) {
                if (body.optString("state").isEmpty() || body.optString("lga").isEmpty()) {
                    return reply(response, 400, "Both state and lga are required.");
                }
                sessions.put(id, body.getString("lga") + ", " + body.getString("state"));
                return reply(response, 200, "Saved " + sessions.get(id) + ".");
            }
            if ("get".equals(action)) {
                return reply(response, 200, sessions.get(id).isEmpty()
                        ? "No location is saved yet."
                        : "Your location is " + sessions.get(id) + ".");
            }
            return reply(response, 400, "Unknown action: " + action);
        } catch (JSONException e) {
            return reply(response, 400, "The body is not a JSON object.");
        }
    }

    private static MockResponse reply(MockResponse response, int status, String message) {
        return response.setResponseCode(status)
                .setBody("{\"message\":" + JSONObject.quote(message) + "}");
    }
}

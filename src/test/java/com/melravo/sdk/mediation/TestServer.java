/*
 * Runs a MockWebServer that records every request and answers instruction requests by app id, with
 * ETag and Cache-Control headers. System properties point the SDK at this server in debug mode.
 * idleUntil polls a condition while draining the Robolectric main looper.
 */
package com.melravo.sdk.mediation;

import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A config server on this machine for the SDK under test: instructions by app id, events kept.
 * Debug mode points the SDK at it.
 */
class TestServer {
    final MockWebServer server = new MockWebServer();
    /**
     * Keyed by app id; tests replace bodies between loads to change what the next fetch returns.
     */
    final Map<String, String> instructions = new ConcurrentHashMap<>();
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because tests change it while the server thread reads it.
     */
    volatile String cacheControl = "max-age=300";

    TestServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = request.getPath();
                if (path.startsWith("/v1/instructions/")) {
                    // The rest of the path after the prefix is the app id; an unknown id gets 404.
                    String body = instructions.get(path.substring("/v1/instructions/".length()));
                    if (body == null) return new MockResponse().setResponseCode(404);
                    String etag = "\"" + body.hashCode() + "\"";
                    MockResponse response = new MockResponse().setHeader("ETag", etag).setHeader("Cache-Control", cacheControl);
                    // If-None-Match equal to the current etag gets 304 with no body; otherwise the
                    // body is sent. A changed body has a new hash, so it is sent again.
                    return etag.equals(request.getHeader("If-None-Match")) ? response.setResponseCode(304) : response.setBody(body);
                }
                // Any other path, such as event reports, is accepted with 204 and no body.
                return new MockResponse().setResponseCode(204);
            }
        });
        server.start();
        System.setProperty("pam.debug", "true");
        // The trailing slash is removed from the base URL.
        System.setProperty("pam.serverUrl", server.url("").toString().replaceAll("/$", ""));
    }

    int count(String pathPrefix) {
        int n = 0;
        for (RecordedRequest request : requests) if (request.getPath().startsWith(pathPrefix)) n++;
        return n;
    }

    /**
     * Runs the main looper, and lets background threads work, until the condition holds.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds with a 10 ms sleep each, roughly 30 seconds plus the looper work.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }
}

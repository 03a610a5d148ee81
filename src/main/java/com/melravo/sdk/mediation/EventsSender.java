/*
 * Queues analytics events and posts each as one JSON object to the config server's events
 * endpoint, on a single background thread. initialize must run first, because send drops every
 * event while no context is stored. The HTTP client is created lazily on the worker thread through
 * MediationManager.createHttpService and then reused. The server URL is asked of ConfigProvider
 * again for each event.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import com.melravo.http.HttpResponse;
import com.melravo.http.HttpService;
import com.melravo.sdk.common.Logger;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends SDK events, one JSON object each, to the events endpoint of the server that
 * ConfigProvider names. Sending runs on one background thread, in the order sent.
 */
public class EventsSender {
    private static final EventsSender instance = new EventsSender();
    /**
     * A single thread keeps posts in the order they were submitted. httpService is only read and
     * written on this thread, so its lazy creation needs no lock.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Context context;
    private HttpService httpService;

    public static void initialize(Context context) {
        // Keeping the application context means the singleton never holds on to an Activity the
        // caller passes in.
        instance.context = context.getApplicationContext();
    }

    public static EventsSender getInstance() {
        return instance;
    }

    /**
     * Events sent before initialize are dropped. A failed send is only logged.
     */
    public void send(final Event event) {
        if (context == null) {
            Logger.debug("Not initialized, dropping event " + event.id);
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (httpService == null) {
                        httpService = MediationManager.createHttpService();
                    }
                    String url = ConfigProvider.getInstance().getServerUrl(context) + "/v1/events";
                    // No extra headers are sent, and the body is the event's JSON as UTF-8 bytes.
                    // The status code is not read before close, so only thrown exceptions reach
                    // the warning log.
                    HttpResponse response = httpService.getResponse(url, "POST", new String[0], new String[0], 0,
                            "application/json", "utf-8", event.toJson().toString().getBytes(StandardCharsets.UTF_8));
                    response.close();
                } catch (Exception e) {
                    Logger.warn("Could not send event " + event.id + ": " + e.getMessage());
                }
            }
        });
    }

    public enum EventContext {
        PLACEMENT("p"),
        NETWORK("n");

        private final String shortId;

        EventContext(String shortId) {
            this.shortId = shortId;
        }

        public String getShortId() {
            return shortId;
        }
    }

    /**
     * An event id with its context as key, value pairs, e.g. ("LC", "pn", "Default Rewarded").
     */
    public static class Event {
        private final String id;
        private final Object[] pairs;

        public Event(String id, Object... pairs) {
            this.id = id;
            this.pairs = pairs;
        }

        JSONObject toJson() throws Exception {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("app", Pam.getAppId());
            json.put("sdk", Pam.getPamSdkVersion());
            json.put("ts", System.currentTimeMillis());
            // Walks the pairs two at a time, so with an odd count the last key has no value and is
            // skipped; for example, 3 items run only i=0. A null value becomes JSONObject.NULL so
            // that the key is still written, since put with a plain null removes the key. A pair
            // keyed "id", "app", "sdk" or "ts" replaces the fixed value set above.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                json.put(String.valueOf(pairs[i]), pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            }
            return json;
        }
    }
}

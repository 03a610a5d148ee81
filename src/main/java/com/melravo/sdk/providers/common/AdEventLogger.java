package com.melravo.sdk.providers.common;

import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.EventsSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends a network adapter's events with its network, ad type, ids and SDK version.
 */
public class AdEventLogger {
    private final EventsSender analytics;
    private final Object[] context;

    public AdEventLogger(EventsSender analytics, AdNetworkType network, AdType adType, String appId, String unitId, String sdkVersion) {
        this.analytics = analytics;
        this.context = new Object[]{"c", EventsSender.EventContext.NETWORK.getShortId(), "nw", network.getShortId(),
                "at", adType.getShortId(), "ai", appId, "ui", unitId, "sv", sdkVersion};
    }

    /**
     * pairs are key, value pairs added to the event, e.g. ("re", "TIMEOUT").
     */
    public void log(String eventId, String... pairs) {
        List<Object> all = new ArrayList<>(Arrays.asList(context));
        all.addAll(Arrays.asList(pairs));
        analytics.send(new EventsSender.Event(eventId, all.toArray()));
    }
}

/*
 * Wraps an AdListener so that each callback is first logged and sent to EventsSender as an event
 * with a short id, then forwarded to the delegate if one is set. send builds the event's flat
 * key/value list from the context map, followed by pairs specific to the callback. These are the
 * error name under "re", or the reward's name and amount under "rn" and "ra".
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Sends an event for each callback, with the given context pairs, then passes the callback on to
 * the delegate when there is one.
 */
class DelegatingAdListenerWithEventSending implements AdListener {
    private final AdListener delegate;
    private final String name;
    private final String placement;
    /**
     * Pairs added to every event this listener sends; their order follows the map's iteration
     * order.
     */
    private final Map<String, Object> context;

    DelegatingAdListenerWithEventSending(AdListener delegate, String name, String placement, Map<String, Object> context) {
        this.delegate = delegate;
        this.name = name;
        this.placement = placement;
        this.context = context;
    }

    private void send(String callback, String id, Object... extra) {
        Logger.logCallback(callback, "source", name, "placement", placement);
        // Keys and values alternate. For example, context {"k": "v"} with onFailedToLoad(NO_FILL)
        // gives ["k", "v", "re", "NO_FILL"] under id "OF".
        List<Object> pairs = new ArrayList<>();
        for (Map.Entry<String, Object> entry : context.entrySet()) {
            pairs.add(entry.getKey());
            pairs.add(entry.getValue());
        }
        pairs.addAll(Arrays.asList(extra));
        EventsSender.getInstance().send(new EventsSender.Event(id, pairs.toArray()));
    }

    @Override
    public void onLoaded(String data) {
        send("onLoaded", "OL");
        // The event is sent before forwarding, so it is recorded even if the delegate throws.
        if (delegate != null) delegate.onLoaded(data);
    }

    @Override
    public void onFailedToLoad(AdError error) {
        send("onFailedToLoad", "OF", "re", error.name());
        if (delegate != null) delegate.onFailedToLoad(error);
    }

    @Override
    public void onImpression() {
        send("onImpression", "OI");
        if (delegate != null) delegate.onImpression();
    }

    @Override
    public void onOpened() {
        send("onOpened", "OO");
        if (delegate != null) delegate.onOpened();
    }

    @Override
    public void onClosed() {
        send("onClosed", "OC");
        if (delegate != null) delegate.onClosed();
    }

    @Override
    public void onRewardedVideoCompleted(Reward reward) {
        // A null reward still sends both keys, with null values.
        send("onRewardedVideoCompleted", "ORC", "rn", reward == null ? null : reward.getName(), "ra", reward == null ? null : reward.getAmount());
        if (delegate != null) delegate.onRewardedVideoCompleted(reward);
    }

    @Override
    public void onClicked() {
        send("onClicked", "OCK");
        if (delegate != null) delegate.onClicked();
    }

    @Override
    public void onFailedToShow(AdError error) {
        send("onFailedToShow", "OFS", "re", error.name());
        if (delegate != null) delegate.onFailedToShow(error);
    }

    @Override
    public void onNoLongerAvailable() {
        send("onNoLongerAvailable", "ONA");
        if (delegate != null) delegate.onNoLongerAvailable();
    }
}

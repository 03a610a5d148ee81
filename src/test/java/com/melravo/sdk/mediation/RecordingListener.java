/*
 * Implements the app-facing ads listener by turning every callback into one string appended to a
 * list the caller owns. Tests can then compare event sequences with plain string lists.
 */
package com.melravo.sdk.mediation;

import java.util.List;

/**
 * Records each app callback as "callback type placement [detail]".
 */
class RecordingListener implements AdsListener {
    /**
     * The caller creates this list and reads it; the listener only appends.
     */
    private final List<String> events;

    RecordingListener(List<String> events) {
        this.events = events;
    }

    /**
     * Joins the callback name, the ad type's short id, the placement and, when not null, the
     * detail's string form, for example "onFailedToLoad RV Capped CAPPED".
     */
    private void add(String callback, AdType adType, String placement, Object detail) {
        events.add(callback + " " + adType.getShortId() + " " + placement + (detail == null ? "" : " " + detail));
    }

    public void onLoaded(AdType adType, String placement) { add("onLoaded", adType, placement, null); }
    public void onFailedToLoad(AdType adType, String placement, AdError error) { add("onFailedToLoad", adType, placement, error); }
    public void onOpened(AdType adType, String placement) { add("onOpened", adType, placement, null); }
    public void onImpression(AdType adType, String placement) { add("onImpression", adType, placement, null); }
    public void onClicked(AdType adType, String placement) { add("onClicked", adType, placement, null); }
    public void onClosed(AdType adType, String placement) { add("onClosed", adType, placement, null); }
    public void onRewardedVideoCompleted(AdType adType, String placement, Reward reward) { add("onRewardedVideoCompleted", adType, placement, reward); }
    public void onFailedToShow(AdType adType, String placement, AdError error) { add("onFailedToShow", adType, placement, error); }
    public void onNoLongerAvailable(AdType adType, String placement) { add("onNoLongerAvailable", adType, placement, null); }
}

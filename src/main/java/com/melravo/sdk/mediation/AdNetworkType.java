/*
 * Lists the ad networks the mediation knows, each with a two-letter short id; AppMediationSettings
 * looks up ad expiration by that id.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

public enum AdNetworkType implements Proguard.Keep {
    ADMOB("AM"),
    APPLOVIN("AL"),
    FACEBOOK("FB"),
    HYPRMX("HX"),
    IRONSOURCE("IS"),
    OGURY("OG"),
    UNITY("UN"),
    VUNGLE("VU");

    private final String shortId;

    AdNetworkType(String shortId) {
        this.shortId = shortId;
    }

    public String getShortId() {
        return shortId;
    }
}

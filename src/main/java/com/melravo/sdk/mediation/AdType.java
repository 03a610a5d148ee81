/*
 * The two full screen ad types; the short id prefixes the placement keys of AdLoader and
 * AdsManager.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

public enum AdType implements Proguard.Keep {
    INTERSTITIAL("I"),
    REWARDED_VIDEO("RV");

    private final String shortId;

    AdType(String shortId) {
        this.shortId = shortId;
    }

    public String getShortId() {
        return shortId;
    }
}

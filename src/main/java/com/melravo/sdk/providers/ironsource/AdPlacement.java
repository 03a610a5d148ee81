/*
 * Value object pairing an ad type with an IronSource instance id. Equality and hashing use both
 * fields, and createKey and getKey build the "shortId:instanceId" string that IronSourceAdManager
 * uses to track each placement's load state.
 */
package com.melravo.sdk.providers.ironsource;

import com.melravo.sdk.mediation.AdType;

public class AdPlacement {

    private AdType adType;
    private String instanceId;

    public AdPlacement(AdType adType, String instanceId) {
        this.adType = adType;
        this.instanceId = instanceId;
    }


    /**
     * Load callbacks in IronSourceAdManager rebuild this key from the type and instance id alone,
     * so they must produce exactly the string getKey gave in loadAd. adType must not be null.
     */
    static String createKey(AdType adType, String instanceId) {
        return adType.getShortId() + ":" + instanceId;
    }

    public AdType getAdType() {
        return adType;
    }

    public String getInstanceId() {
        return instanceId;
    }

    String getKey() {
        return createKey(adType, instanceId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdPlacement that = (AdPlacement) o;

        if (adType != that.adType) return false;
        return instanceId.equals(that.instanceId);
    }

    @Override
    public int hashCode() {
        // Both fields must be non-null here and in equals, or a NullPointerException is thrown.
        int result = adType.hashCode();
        result = 31 * result + instanceId.hashCode();
        return result;
    }

}

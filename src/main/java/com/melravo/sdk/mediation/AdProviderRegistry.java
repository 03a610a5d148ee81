/*
 * Builds network adapters and shares them. createSharedProvider looks up a SharedAdProvider by ad
 * type and unit, and creates it with its adapter only on the first request, so placements that
 * name the same unit use one adapter. remove drops a provider from the shared map. Both are
 * synchronized, so the lookup-then-create step is atomic across threads.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;

import com.melravo.sdk.providers.hyprmx.HyprmxFullScreenAdProvider;
import com.melravo.sdk.providers.ironsource.IronSourceRewardedVideoProvider;
import com.melravo.sdk.providers.ogury.OguryFullScreenAdProvider;
import com.melravo.sdk.request.AdRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the network adapters, and keeps one SharedAdProvider per ad unit and ad type for the
 * placements whose waterfalls name it.
 */
class AdProviderRegistry {
    private static final Map<String, SharedAdProvider> sharedProviders = new HashMap<>();

    static AdProvider createProvider(Activity activity, String ruleId, AdType adType, AdUnit unit, AppMediationSettings settings) {
        AdRequest request = new AdRequest(activity, adType, unit.appId, unit.unitId, settings);
        // Only HyprMX, ironSource and Ogury have adapters here; any other network in a waterfall
        // throws IllegalArgumentException.
        switch (unit.network) {
            case HYPRMX:
                return new HyprmxFullScreenAdProvider(request);
            case IRONSOURCE:
                return new IronSourceRewardedVideoProvider(request);
            case OGURY:
                return new OguryFullScreenAdProvider(request);
            default:
                throw new IllegalArgumentException("No adapter in this SDK for network: " + unit.network);
        }
    }

    static synchronized SharedAdProvider createSharedProvider(Activity activity, String ruleId, AdUnit unit, AdType adType, AppMediationSettings settings) {
        // Keyed by ad type short id and the unit's text, e.g. "RV:OGURY/app1/unit1", so the same
        // unit used for both interstitials and rewarded videos gets two providers.
        String key = adType.getShortId() + ":" + unit;
        SharedAdProvider provider = sharedProviders.get(key);
        if (provider == null) {
            provider = new SharedAdProvider(settings, unit, createProvider(activity, ruleId, adType, unit, settings));
            sharedProviders.put(key, provider);
        }
        return provider;
    }

    static synchronized void remove(SharedAdProvider provider) {
        sharedProviders.values().remove(provider);
    }
}

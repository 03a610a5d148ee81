/*
 * Holds the mediation instructions as Gson fills them from the server's JSON: app settings,
 * preloaded placements, reward rules, and one set of waterfall instructions each for rewarded and
 * interstitial ads.
 */
package com.melravo.sdk.mediation;

/**
 * The app's mediation instructions, parsed with Gson from the config server's JSON.
 */
class MediationInstructions {
    /**
     * These two keep their defaults when the JSON omits them. rewards, rewarded and interstitial
     * stay null instead.
     */
    private AppMediationSettings mediationSettings = new AppMediationSettings();
    private PreloadedPlacements preloadedPlacements = new PreloadedPlacements();
    private RewardInstructions rewards;
    private WaterfallInstructions rewarded;
    private WaterfallInstructions interstitial;

    AppMediationSettings getMediationSettings() {
        return mediationSettings;
    }

    PreloadedPlacements getPreloadedPlacements() {
        return preloadedPlacements;
    }

    RewardInstructions getRewards() {
        return rewards;
    }

    WaterfallInstructions getRewarded() {
        return rewarded;
    }

    WaterfallInstructions getInterstitial() {
        return interstitial;
    }
}

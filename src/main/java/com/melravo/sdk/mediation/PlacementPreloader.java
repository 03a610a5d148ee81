/*
 * Starts a load for each preloaded placement. Rewarded video goes to AdsManager's rewarded load,
 * and every other ad type goes to its interstitial load.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;

import java.util.List;

class PlacementPreloader {
    /**
     * Loads each preloaded placement of the instructions.
     */
    static void preload(AppMediationSettings settings, Activity activity, List<PreloadedPlacements.Placement> placements) {
        for (PreloadedPlacements.Placement placement : placements) {
            if (placement.adType == AdType.REWARDED_VIDEO) {
                AdsManager.loadRewardedAd(activity, placement.name, false);
            } else {
                AdsManager.loadInterstitialAd(activity, placement.name, false);
            }
        }
    }
}

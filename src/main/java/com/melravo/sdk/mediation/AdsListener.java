package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * The app's callbacks, added with Pam.addAdsManagerListener. Each names the ad type and placement
 * it is about, and is called on the main thread.
 */
public interface AdsListener extends Proguard.Keep {
    void onLoaded(AdType adType, String placement);

    void onFailedToLoad(AdType adType, String placement, AdError error);

    void onOpened(AdType adType, String placement);

    void onImpression(AdType adType, String placement);

    void onClicked(AdType adType, String placement);

    void onClosed(AdType adType, String placement);

    void onRewardedVideoCompleted(AdType adType, String placement, Reward reward);

    void onFailedToShow(AdType adType, String placement, AdError error);

    void onNoLongerAvailable(AdType adType, String placement);
}

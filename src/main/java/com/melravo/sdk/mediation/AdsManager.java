/*
 * Routes the app's load and show calls to one FullScreenAd per ad type and placement, created on
 * the first load under a key like "RV:home". Each ad's events fan out through an AppNotifier,
 * which tells the video ads controller about show events before calling every registered
 * AdsListener. The listeners and ads are static, so every caller in the process shares them.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;

import com.melravo.sdk.infra_video_ads.VideoAdsController;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one FullScreenAd per ad type and placement, and passes their events to the app's
 * AdsListeners and to the video ads controller, when one is set.
 */
class AdsManager {
    /**
     * A copy-on-write list lets listeners be added while events are being dispatched; each loop
     * sees the list as it was when the loop started.
     */
    private static final List<AdsListener> listeners = new CopyOnWriteArrayList<>();
    private static final Map<String, FullScreenAd> ads = new ConcurrentHashMap<>();
    /**
     * Optional; each notifier checks it for null before reporting to it.
     */
    private static VideoAdsController videoAdsController;

    static void addListener(AdsListener listener) {
        listeners.add(listener);
    }

    static void setVideoAdsController(VideoAdsController controller) {
        videoAdsController = controller;
    }

    private static String key(AdType adType, String placement) {
        return adType.getShortId() + ":" + placement;
    }

    /**
     * Returns false for a placement that was never loaded, without creating an entry.
     */
    static boolean isLoaded(AdType adType, String placement) {
        FullScreenAd ad = ads.get(key(adType, placement));
        return ad != null && ad.isReady();
    }

    static void loadInterstitialAd(Activity activity, String placement, boolean personalized) {
        load(activity, AdType.INTERSTITIAL, placement, personalized);
    }

    static void loadRewardedAd(Activity activity, String placement, boolean personalized) {
        load(activity, AdType.REWARDED_VIDEO, placement, personalized);
    }

    static void showInterstitialAd(String placement) {
        show(AdType.INTERSTITIAL, placement);
    }

    static void showRewardedAd(String placement) {
        show(AdType.REWARDED_VIDEO, placement);
    }

    private static void load(Activity activity, AdType adType, String placement, boolean personalized) {
        FullScreenAd ad = ads.get(key(adType, placement));
        // The first load fixes the placement's activity and notifier; later loads reuse that ad
        // and only pass the new personalized flag.
        if (ad == null) {
            ad = new FullScreenAd(activity, placement, adType);
            ad.setListener(new AppNotifier(adType, placement));
            ads.put(key(adType, placement), ad);
        }
        ad.loadAd(personalized);
    }

    /**
     * A placement that was never loaded fails to show at once.
     */
    private static void show(AdType adType, String placement) {
        FullScreenAd ad = ads.get(key(adType, placement));
        if (ad == null) {
            // A fresh notifier gives the same reports a real ad would: the controller's
            // onShowError, then onFailedToShow to each listener.
            new AppNotifier(adType, placement).onFailedToShow(AdError.SHOW_FAILED);
            return;
        }
        ad.showAd();
    }

    /**
     * Turns the events of one placement into AdsListener calls and video ads show reports.
     */
    private static class AppNotifier implements AdListener {
        private final AdType adType;
        private final String placement;

        AppNotifier(AdType adType, String placement) {
            this.adType = adType;
            this.placement = placement;
        }

        @Override
        public void onLoaded(String data) {
            // The load data string is dropped; the app only learns the type and placement.
            for (AdsListener listener : listeners) listener.onLoaded(adType, placement);
        }

        @Override
        public void onFailedToLoad(AdError error) {
            for (AdsListener listener : listeners) listener.onFailedToLoad(adType, placement, error);
        }

        @Override
        public void onImpression() {
            for (AdsListener listener : listeners) listener.onImpression(adType, placement);
        }

        @Override
        public void onOpened() {
            // The controller hears that the show started when the ad opens. Closing reports a
            // cancel, and a completed reward reports completion.
            if (videoAdsController != null) videoAdsController.startShow(placement);
            for (AdsListener listener : listeners) listener.onOpened(adType, placement);
        }

        @Override
        public void onClosed() {
            if (videoAdsController != null) videoAdsController.onShowCancelled(placement);
            for (AdsListener listener : listeners) listener.onClosed(adType, placement);
        }

        @Override
        public void onRewardedVideoCompleted(Reward reward) {
            // Completion comes from the reward callback, so a rewarded video that completes and
            // then closes reports both complete and cancelled to the controller.
            if (videoAdsController != null) videoAdsController.onShowComplete(placement);
            for (AdsListener listener : listeners) listener.onRewardedVideoCompleted(adType, placement, reward);
        }

        @Override
        public void onClicked() {
            for (AdsListener listener : listeners) listener.onClicked(adType, placement);
        }

        @Override
        public void onFailedToShow(AdError error) {
            if (videoAdsController != null) videoAdsController.onShowError(placement);
            for (AdsListener listener : listeners) listener.onFailedToShow(adType, placement, error);
        }

        @Override
        public void onNoLongerAvailable() {
            for (AdsListener listener : listeners) listener.onNoLongerAvailable(adType, placement);
        }
    }
}

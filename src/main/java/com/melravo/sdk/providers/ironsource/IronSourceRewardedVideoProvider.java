package com.melravo.sdk.providers.ironsource;

import android.app.Activity;
import android.content.Context;

import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdProvider;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.request.AdRequest;

/**
 * The AdProvider of one IronSource demand-only instance, of either ad type, over the shared
 * IronSourceAdManager. The ad unit id holds the instance id in its third ':' field.
 */
public class IronSourceRewardedVideoProvider implements AdProvider, Proguard.KeepMethods {
    private final Activity activity;
    private final String appKey;
    private final AdPlacement placement;
    private final AppMediationSettings settings;
    private AdListener listener;

    /**
     * The request's context is the Activity the ad loads for, as IronSource needs one.
     */
    public IronSourceRewardedVideoProvider(AdRequest request) {
        activity = (Activity) request.context;
        appKey = request.assetKey;
        placement = new AdPlacement(request.adType, IronSourceAdManager.extractAdId(request.adUnitId));
        settings = request.settings;
    }

    public static String getSdkVersion() {
        return IronSourceAdManager.getSdkVersion();
    }

    @Override
    public void load(Context context) {
        IronSourceAdManager manager = IronSourceAdManager.getInstance();
        manager.initialize(activity, appKey, settings.getLoadAdTimeoutSeconds());
        manager.loadAd(placement, listener);
    }

    /**
     * A shown ad is used up once closed, so closing also reports it no longer available, as the
     * other adapters do.
     */
    @Override
    public void showAd(Context context) {
        final AdListener shown = listener;
        if (!IronSourceAdManager.getInstance().isAdReady(placement)) {
            shown.onFailedToShow(AdError.SHOW_FAILED);
            return;
        }
        IronSourceAdManager.getInstance().showAd(placement, new AdListener() {
            public void onLoaded(String data) { shown.onLoaded(data); }
            public void onFailedToLoad(AdError error) { shown.onFailedToLoad(error); }
            public void onImpression() { shown.onImpression(); }
            public void onOpened() { shown.onOpened(); }
            public void onClosed() {
                shown.onClosed();
                shown.onNoLongerAvailable();
            }
            public void onRewardedVideoCompleted(Reward reward) { shown.onRewardedVideoCompleted(reward); }
            public void onClicked() { shown.onClicked(); }
            public void onFailedToShow(AdError error) { shown.onFailedToShow(error); }
            public void onNoLongerAvailable() { shown.onNoLongerAvailable(); }
        });
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void destroy() {
    }
}

/*
 * Singleton bridge between the IronSource demand-only interstitial and rewarded-video API and the
 * mediation AdListener. initialize must run first: it stores the activity and load time and
 * registers this object as both IronSource listeners. loadAd applies consent metadata, marks the
 * placement LOADING in placementStateTracker, asks IronSource to load, and starts a LoadTask. Load
 * callbacks only move tracker state to READY or NO_FILL. showAd records one current listener and
 * instance id, and every show-phase callback forwards to that single listener, so only the most
 * recent show is tracked.
 */
package com.melravo.sdk.providers.ironsource;

import android.app.Activity;

import androidx.annotation.UiThread;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.sdk.mediation.BuildConfig;
import com.melravo.sdk.ConsentStorage;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.PlacementStateTracker;
import com.melravo.sdk.providers.common.SdkNames;

import java.util.concurrent.atomic.AtomicBoolean;

public class IronSourceAdManager implements ISDemandOnlyRewardedVideoListener, ISDemandOnlyInterstitialListener {

    private static IronSourceAdManager instance = new IronSourceAdManager();
    /**
     * Set only by showAd. Show callbacks compare their instance id against it, and each new show
     * overwrites it.
     */
    private String instanceId;
    private AdListener listener;
    private Activity activity;
    /**
     * Ensures the IronSource SDK is initialized at most once per process.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Set once in initialize, for example 30 seconds gives 30000.
     */
    long loadTimeMillis;
    /**
     * Keyed by AdPlacement keys. loadAd writes LOADING, and the load callbacks write READY or
     * NO_FILL.
     */
    PlacementStateTracker placementStateTracker = new PlacementStateTracker();

    /**
     * Private, so the eager static instance is the only one.
     */
    private IronSourceAdManager() {
    }

    // maps IronSource error codes to mediation errors
    private static AdError toAdError(IronSourceError ironSourceError) {
        // A null error maps to INTERNAL_ERROR. Codes not listed fall to UNKNOWN, for example 509
        // gives NO_FILL and 520 gives NETWORK_ERROR.
        if (ironSourceError == null)
            return AdError.INTERNAL_ERROR;
        int errorCode = ironSourceError.getErrorCode();

        switch (errorCode) {
            case 505:
            case 501:
            case 506:
                return AdError.INVALID_REQUEST;
            case 510:
            case 502:
                return AdError.INTERNAL_ERROR;

            case 1039:
            case 1022:
            case 1023:
                return AdError.SHOW_FAILED;

            case 509:
                return AdError.NO_FILL;

            case 508:
                return AdError.INVALID_REQUEST;
            case 520:
                return AdError.NETWORK_ERROR;
            default:
                return AdError.UNKNOWN;
        }
    }

    public static IronSourceAdManager getInstance() {
        return instance;
    }

    /**
     * The input must have at least three colon-separated parts, and the third is returned, so
     * "a:b:c" gives "c". Fewer parts throw ArrayIndexOutOfBoundsException.
     */
    static String extractAdId(String adId) {
        return adId.split(":")[2];
    }

    public static String getSdkVersion() {
        return SdkNames.getVersion(BuildConfig.class);
    }

    @UiThread
    void initialize(final Activity activity, final String pubId, long loadTimeSeconds) {

        // getAndSet lets only the first call initialize, even when calls race. Later calls keep
        // the first activity and load time and only assert that they match.
        if (!initialized.getAndSet(true)) {
            this.activity = activity;
            this.loadTimeMillis = loadTimeSeconds * 1000L;
            IronSource.setISDemandOnlyRewardedVideoListener(this);
            IronSource.setISDemandOnlyInterstitialListener(this);
            IronSource.initISDemandOnly(
                    activity,
                    pubId,
                    IronSource.AD_UNIT.REWARDED_VIDEO,
                    IronSource.AD_UNIT.INTERSTITIAL);
        } else { // assert if param changed
            Logger.assertTrue(activity == this.activity, "different context: " + activity + " != " + this.activity);
            Logger.assertTrue(loadTimeSeconds * 1000L == this.loadTimeMillis, "different loadTime" + loadTimeSeconds + " != " + this.loadTimeMillis);
        }
    }

    @UiThread
    void loadAd(final AdPlacement adPlacement, final AdListener listener) {
        // Reads the activity stored by initialize, so initialize must have run. UNKNOWN leaves
        // IronSource consent untouched; otherwise consent is true only for NON_RESTRICTED, and
        // do_not_sell is "true" only for RESTRICTED.
        Pam.PrivacyConsent privacyConsent = ConsentStorage.getInstance(activity).getConsent(AdNetworkType.IRONSOURCE);
        if (privacyConsent != Pam.PrivacyConsent.UNKNOWN) {
            IronSource.setConsent(privacyConsent == Pam.PrivacyConsent.NON_RESTRICTED);
            IronSource.setMetaData("do_not_sell", String.valueOf(privacyConsent == Pam.PrivacyConsent.RESTRICTED));
        }
        // Sent on every load, even when consent is UNKNOWN, with its value taken from
        // isCcpaApplies.
        IronSource.setMetaData("is_child_directed", String.valueOf(ConsentStorage.getInstance(activity).isCcpaApplies()));
        // Set before the load request, so a READY or NO_FILL callback that arrives during the call
        // is not overwritten by LOADING.
        placementStateTracker.setState(adPlacement.getKey(), PlacementStateTracker.State.LOADING);
        // Types other than these two send no load request, yet the LoadTask below still starts.
        switch (adPlacement.getAdType()) {
            case INTERSTITIAL: IronSource.loadISDemandOnlyInterstitial(adPlacement.getInstanceId()); break;
            case REWARDED_VIDEO: IronSource.loadISDemandOnlyRewardedVideo(adPlacement.getInstanceId()); break;
        }
        // The load listener goes only to LoadTask. The listener field is set by showAd alone.
        new LoadTask(this, adPlacement, listener).start();
    }

    /**
     * Any other ad type throws IllegalStateException.
     */
    synchronized boolean isAdReady(AdPlacement adPlacement) {
        switch (adPlacement.getAdType()) {
            case INTERSTITIAL: return IronSource.isISDemandOnlyInterstitialReady(adPlacement.getInstanceId());
            case REWARDED_VIDEO: return IronSource.isISDemandOnlyRewardedVideoAvailable(adPlacement.getInstanceId());
        }
        throw new IllegalStateException("no such type: " + adPlacement.getAdType());
    }

    /**
     * The listener and instance id are stored before the show request, so callbacks fired during
     * the show find them. This replaces the listener of any earlier show.
     */
    synchronized void showAd(AdPlacement adPlacement, AdListener listener) {
        this.listener = listener;
        this.instanceId = adPlacement.getInstanceId();
        switch (adPlacement.getAdType()) {
            case INTERSTITIAL: IronSource.showISDemandOnlyInterstitial(adPlacement.getInstanceId()); break;
            case REWARDED_VIDEO: IronSource.showISDemandOnlyRewardedVideo(adPlacement.getInstanceId()); break;
        }
    }

    @Override
    public void onInterstitialAdClicked(String instanceId) {
        // A mismatch is only reported. The current listener is still called. Before any showAd the
        // stored id is null, so the check fails.
        Logger.assertTrue(instanceId.equals(this.instanceId), "IS IN OC unexpected InstanceId: " + instanceId);
        if (listener != null) {
            listener.onClicked();
        }
    }

    @Override
    public void onInterstitialAdClosed(String instanceId) {
        Logger.assertTrue(instanceId.equals(this.instanceId), "IS IN OC unexpected InstanceId: " + instanceId);
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void onInterstitialAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
        // Load results never reach a listener, only the tracker, and the error is dropped. The key
        // is built from INTERSTITIAL and the instance id, matching what getKey produced in loadAd.
        placementStateTracker.setState(AdPlacement.createKey(AdType.INTERSTITIAL, instanceId), PlacementStateTracker.State.NO_FILL);
    }

    @Override
    public void onInterstitialAdOpened(String instanceId) {
        Logger.assertTrue(instanceId.equals(this.instanceId), "IS IN OO unexpected InstanceId: " + instanceId);
        // An open is also counted as an impression, in that order.
        if (listener != null) {
            listener.onOpened();
            listener.onImpression();
        }
    }

    @Override
    public void onInterstitialAdReady(String instanceId) {
        placementStateTracker.setState(AdPlacement.createKey(AdType.INTERSTITIAL, instanceId), PlacementStateTracker.State.READY);
    }

    @Override
    public void onInterstitialAdShowFailed(String instanceId, IronSourceError ironSourceError) {
        Logger.assertTrue(instanceId.equals(this.instanceId), "IS IN OSF unexpected InstanceId: " + instanceId);
        if (listener != null) {
            listener.onFailedToShow(toAdError(ironSourceError));
        }
    }

    @Override
    public void onRewardedVideoAdClicked(String instanceId) {
        Logger.assertTrue(instanceId.equals(this.instanceId), "IS RV OC unexpected InstanceId: " + instanceId);
        if (listener != null) {
            listener.onClicked();
        }
    }

    @Override
    public void onRewardedVideoAdClosed(String instanceId) {
        Logger.assertTrue(instanceId.equals(this.instanceId), "IS RV OC unexpected InstanceId: " + instanceId);
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
        Logger.logEnter(instanceId + ": " + ironSourceError.getErrorMessage());
        // Same key scheme as the interstitial callbacks, but with REWARDED_VIDEO.
        placementStateTracker.setState(AdPlacement.createKey(AdType.REWARDED_VIDEO, instanceId), PlacementStateTracker.State.NO_FILL);
    }

    @Override
    public void onRewardedVideoAdLoadSuccess(String instanceId) {
        placementStateTracker.setState(AdPlacement.createKey(AdType.REWARDED_VIDEO, instanceId), PlacementStateTracker.State.READY);
    }

    @Override
    public void onRewardedVideoAdOpened(String instanceId) {
        Logger.assertTrue(instanceId.equals(this.instanceId), "IS RV OO unexpected InstanceId: " + instanceId);
        if (listener != null) {
            listener.onOpened();
            listener.onImpression();
        }
    }

    @Override
    public void onRewardedVideoAdRewarded(String instanceId) {
        Logger.assertTrue(instanceId.equals(this.instanceId), "IS RV ORC unexpected InstanceId: " + instanceId);
        if (listener != null) {
            // The reward has an empty name and amount; nothing is read from IronSource.
            listener.onRewardedVideoCompleted(new Reward("", ""));
        }
    }

    @Override
    public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError ironSourceError) {
        Logger.assertTrue(instanceId.equals(this.instanceId), "IS RV OSF unexpected InstanceId: " + instanceId);
        if (listener != null) {
            // The IronSource code goes through toAdError, so a null error reaches the listener as
            // INTERNAL_ERROR.
            listener.onFailedToShow(toAdError(ironSourceError));
        }
    }
}

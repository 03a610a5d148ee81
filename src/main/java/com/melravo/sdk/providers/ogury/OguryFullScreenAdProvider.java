/*
 * Adapts one Ogury (Presage) interstitial or opt-in video ad, fixed by the AdRequest's ad type, to
 * the mediation AdProvider interface. setListener should come before load, because load hands the
 * current listener to the load timer. load starts Presage once through OguryHelper, creates the ad
 * object for the type, registers this object as its callback, and starts the timer. Presage
 * callbacks cancel the timer, write event codes through AdEventLogger, and post listener calls to
 * the main thread. A successful load starts the expiration tracker, which showAd stops. load,
 * showAd and each callback with a body catch Throwable and send it to DiagnosticsLog.
 */
package com.melravo.sdk.providers.ogury;

import android.content.Context;

import com.ogury.sdk.Ogury;
import com.melravo.sdk.request.AdRequest;
import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.DiagnosticsLog;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdProvider;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.AdEventLogger;
import com.melravo.sdk.providers.common.ExpirationTracker;
import com.melravo.sdk.providers.common.LoadTimer;
import com.melravo.sdk.providers.common.TimeoutHelper;

import io.presage.common.AdConfig;
import io.presage.common.network.models.RewardItem;
import io.presage.interstitial.PresageInterstitial;
import io.presage.interstitial.PresageInterstitialCallback;
import io.presage.interstitial.optinvideo.PresageOptinVideo;
import io.presage.interstitial.optinvideo.PresageOptinVideoCallback;

import static com.melravo.sdk.common.HandledExceptionKeys.FAILED_LOADING_ADD;
import static com.melravo.sdk.common.HandledExceptionKeys.FAILED_SHOWING_ADD;
import static com.melravo.sdk.common.HandledExceptionKeys.UNEXPECTED_EXCEPTION;

public class OguryFullScreenAdProvider implements AdProvider, PresageInterstitialCallback, PresageOptinVideoCallback, Proguard.KeepMethods {

    /**
     * Built from the request's load-timeout seconds and shares the event logger.
     */
    private final LoadTimer loadTimeout;
    private final String adUnitId;
    private final String assetKey;
    private final AdType adType;
    private final AdEventLogger eventLogger;
    /**
     * load sets only the object matching adType; the other stays null.
     */
    private PresageInterstitial interstitialAd;
    private PresageOptinVideo optinVideoAd;
    private AdListener listener;
    /**
     * Expiration time comes from settings under Ogury's short id.
     */
    private ExpirationTracker expirationTracker;

    public OguryFullScreenAdProvider(AdRequest adRequest) {
        Logger.info(adRequest.context.getPackageName());
        adUnitId = adRequest.adUnitId;
        assetKey = adRequest.assetKey;
        adType = adRequest.adType;
        this.eventLogger = new AdEventLogger(adRequest.analytics, AdNetworkType.OGURY, adType, assetKey, adUnitId, getSdkVersion());
        loadTimeout = new LoadTimer(adRequest.settings.getLoadAdTimeoutSeconds(), eventLogger);
        expirationTracker = new ExpirationTracker(adRequest.settings.getAdExpirationTimeByNetwork(AdNetworkType.OGURY.getShortId()));
    }

    /**
     * Every show failure reaches the listener as SHOW_FAILED. The reason text only goes to the
     * event log under "re".
     */
    private void notifyFailedToShow(final String reason) { // EXCEPTIONS_OK
        try {
            Logger.logEnter();
            eventLogger.log("OFS", "re", "OguryFullScreenAdProvider: " + reason);
            if (listener != null) {
                // The listener field is read again when the Runnable runs on the main thread, so
                // it reaches whichever listener is set at that time.
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToShow(AdError.SHOW_FAILED);
                        } catch (Throwable ignore) {
                            DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, ignore);
                        }
                    }
                });
            }
        } catch(Throwable ignore) {
            DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, ignore);
        }
    }

    @Override
    public void destroy() {
    }

    public AdType getAdType() {
        return adType;
    }

    public static String getSdkVersion() {
        return Ogury.getSdkVersion();
    }

    @Override
    public void load(Context context) { // EXCEPTIONS_OK
        try {
            Logger.logEnter();
            eventLogger.log("LC");
            // Presage is started with the application context and guarded to a single start, while
            // the ad object below gets the caller's context.
            OguryHelper.startPresage(context.getApplicationContext(), assetKey);
            AdConfig adConfig = new AdConfig(adUnitId);
            // For any other type the assertion fires and no ad is created, yet the load timer
            // below still starts.
            switch (adType) {
                case INTERSTITIAL:
                    interstitialAd = new PresageInterstitial(context, adConfig);
                    interstitialAd.setInterstitialCallback(this);
                    interstitialAd.load();
                    break;
                case REWARDED_VIDEO:
                    optinVideoAd = new PresageOptinVideo(context, adConfig);
                    optinVideoAd.setOptinVideoCallback(this);
                    optinVideoAd.load();
                    break;
                default:
                    Logger.assertFail("AdType not handled");
            }
            // Starts only after the SDK load call returns without throwing. It receives the
            // listener as it is now.
            loadTimeout.start(listener);

        } catch(Throwable e) {
            Logger.error("error:", e);
            DiagnosticsLog.getInstance().logException(FAILED_LOADING_ADD, e);
            try {
                eventLogger.log("OF", "re", AdError.INTERNAL_ERROR.name());
                loadTimeout.cancel();
                if (listener != null) {
                    AppUtils.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onFailedToLoad(AdError.UNKNOWN);
                            } catch (Throwable ignore) {
                                DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, ignore);
                            }
                        }
                    });
                }
            } catch(Throwable ignore) {
                Logger.error("error:", ignore);
                DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, ignore);
            }

        }
    }

    /**
     * The same name is used for both ad types, in onLoaded and by the expiration tracker.
     */
    public String name() {
        return "OguryInterstitialProvider";
    }

    /**
     * No action; load success is handled in onAdLoaded.
     */
    @Override
    public void onAdAvailable() { // EXCEPTIONS_OK
    }

    @Override
    public void onAdClosed() { // EXCEPTIONS_OK
        try {
            Logger.logEnter();
            eventLogger.log("OC");
            if (listener != null) {
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClosed();
                            // Runs after onClosed in the same Runnable, so an exception in
                            // onClosed skips it.
                            listener.onNoLongerAvailable();
                        } catch (Throwable ignore) {
                            DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, ignore);
                        }
                    }
                });
            }
        } catch(Throwable ignore) {
            DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, ignore);
        }
    }

    @Override
    public void onAdDisplayed() { // EXCEPTIONS_OK
        try {
            Logger.logEnter();
            // A display is logged both as an open and as an impression.
            eventLogger.log("OO");
            eventLogger.log("OI");
            if (listener != null) {
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onOpened();
                            listener.onImpression();
                        } catch (Throwable ignore) {
                            DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, ignore);
                        }
                    }
                });
            }
        } catch(Throwable ignore) {
            DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, ignore);
        }
    }

    @Override
    public void onAdError(int errorCode) { // EXCEPTIONS_OK
        try {
            Logger.logEnter("failed with code: " + errorCode);

            // For example, code 2 gives DISABLED and "OF": the timer is cancelled and
            // onFailedToLoad(DISABLED) is posted. Code 4 gives TIMEOUT and "OFS":
            // onFailedToShow(TIMEOUT) is posted without touching the timer. Code 1 gives
            // "unknown": it is logged, but neither switch case matches, so the listener is not
            // called.
            final AdError adError = OguryHelper.toAdError(errorCode);
            final String eventCode = OguryHelper.toEventCode(errorCode);
            if (eventCode.equals("OF")) {
                // Once the timer has timed out, a late load failure is neither logged nor
                // reported.
                if (loadTimeout.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                    return;
                }
            }
            eventLogger.log(eventCode, "re", adError.name());

            if (listener != null) {
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            switch (eventCode) {
                                    case "OF":
                                        listener.onFailedToLoad(adError);
                                        break;
                                    case "OFS":
                                        listener.onFailedToShow(adError);
                                        break;
                            }
                        } catch (Throwable ignore) {
                            DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, ignore);
                        }
                    }
                });
            }
        } catch(Throwable ignore) {
            DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, ignore);
        }
    }

    @Override
    public void onAdLoaded() {  // EXCEPTIONS_OK
        try {
            Logger.logEnter();
            // A load that completes after the timeout is dropped: no "OL" event, no expiration
            // tracking and no onLoaded.
            if (loadTimeout.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                return;
            }
            eventLogger.log("OL");
            // Expiration tracking starts before onLoaded is posted to the main thread.
            expirationTracker.start(listener, name());
            if (listener != null) {
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onLoaded(name());
                        } catch (Throwable ignore) {
                            DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, ignore);
                        }
                    }
                });
            }
        } catch(Throwable e) {
            Logger.error("error:", e);
            DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, e);
        }
    }

    @Override
    public void onAdNotAvailable() { // EXCEPTIONS_OK
        try {
            Logger.logEnter();
            // Logged before the timeout check, so a late call still appears in the event log but
            // never reaches the listener.
            eventLogger.log("OF");
            if (loadTimeout.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                return;
            }
            if (listener != null) {
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(AdError.UNKNOWN);
                        } catch (Throwable ignore) {
                            DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, ignore);
                        }
                    }
                });
            }
        } catch(Throwable ignore) {
            DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, ignore);
        }
    }

    @Override
    public void onAdNotLoaded() { // EXCEPTIONS_OK
        try {
            Logger.logEnter();
            // Treated as a show failure, not a load failure.
            notifyFailedToShow("onAdNotLoaded");
        } catch(Throwable ignore) {
            DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, ignore);
        }
    }

    @Override
    public void onAdRewarded(RewardItem rewardItem) { // EXCEPTIONS_OK
        try {
            Logger.logEnter();
            Logger.assertTrue(adType == AdType.REWARDED_VIDEO);
            // The reward has an empty name and amount; rewardItem is not read.
            final Reward reward = new Reward("", "");
            eventLogger.log("ORC", "rn", reward.getName(), "ra", reward.getAmount());
            if (listener != null) {
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onRewardedVideoCompleted(reward);
                        } catch (Throwable ignore) {
                            DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, ignore);
                        }
                    }
                });
            }
        } catch(Throwable ignore) {
            DiagnosticsLog.getInstance().logException(UNEXPECTED_EXCEPTION, ignore);
        }
    }

    @Override
    public void setListener(AdListener listener) {
        // Read later by the callbacks and by the posted Runnables.
        this.listener = listener;
    }

    @Override
    public void showAd(Context context) { // EXCEPTIONS_OK
        try {
            Logger.logEnter();
            eventLogger.log("SC");
            // Stopped before the show attempt, even if the show then fails.
            expirationTracker.stop();
            // This default survives only when adType is neither type. For example, an INTERSTITIAL
            // with a null interstitialAd ends with "interstitial is null" and
            // onFailedToShow(SHOW_FAILED).
            String failureMessage = "not handled Ad type:" + adType.toString();
            boolean isShown = false;
            if (adType == AdType.INTERSTITIAL) {
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        isShown = true;
                    } else {
                        failureMessage = "interstitial is not Loaded";
                    }
                } else {
                    failureMessage = "interstitial is null";
                }
            }
            if (adType == AdType.REWARDED_VIDEO) {
                if (optinVideoAd != null) {
                    if (optinVideoAd.isLoaded()) {
                        optinVideoAd.show();
                        isShown = true;
                    } else {
                        failureMessage = "optinVideo is not Loaded";
                    }
                } else {
                    failureMessage = "optinVideo is null";
                }
            }
            if (!isShown) {
                notifyFailedToShow(failureMessage);
            }
        } catch(Throwable e) {
            Logger.error("error:", e);
            DiagnosticsLog.getInstance().logException(FAILED_SHOWING_ADD, e);
            // Exceptions thrown by the SDK show call are also reported as a show failure, carrying
            // the message text.
            notifyFailedToShow("error: " + e.getMessage());
        }
    }

}

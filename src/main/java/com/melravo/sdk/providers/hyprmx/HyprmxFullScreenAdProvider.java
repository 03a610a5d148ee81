/*
 * Wraps one HyprMX placement as a mediation ad provider for full-screen and rewarded ads. load()
 * asks HyprmxInitializer to start the SDK, then waits for it on a new background thread, fetches
 * the placement, starts the load timer and requests an ad. HyprMX reports back through the
 * RewardedPlacementListener methods of this same object, and each of them logs an event and posts
 * a call to the AdListener through AppUtils.postToMain. The background thread sets placement and
 * showAd() later reads it. setListener() should come before load(), because the timer is handed
 * the listener as it stands when the load starts.
 */
package com.melravo.sdk.providers.hyprmx;

import android.content.Context;

import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.core.HyprMXErrors;
import com.hyprmx.android.sdk.core.HyprMXState;
import com.hyprmx.android.sdk.placement.Placement;
import com.hyprmx.android.sdk.placement.RewardedPlacementListener;
import com.melravo.sdk.request.AdRequest;
import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.DiagnosticsLog;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdProvider;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.AdEventLogger;
import com.melravo.sdk.providers.common.LoadTimer;
import com.melravo.sdk.providers.common.TimeoutHelper;

public class HyprmxFullScreenAdProvider implements AdProvider, RewardedPlacementListener, Proguard.KeepMethods {
    private final AdEventLogger eventTracker;
    private final String placementName;
    private final AdType adType;
    private AdListener listener;
    private final String distributorId;
    private Placement placement;
    private final AppMediationSettings settings;
    private final LoadTimer timeoutTracker;

    public HyprmxFullScreenAdProvider(AdRequest request) {
        adType = request.adType;
        distributorId = request.assetKey;
        // The placement name is the part of adUnitId after the first colon, so "a:b" gives "b". An
        // id with no colon makes this index throw ArrayIndexOutOfBoundsException, and the
        // constructor fails.
        placementName = request.adUnitId.split(":")[1];
        settings = request.settings;
        eventTracker = new AdEventLogger(request.analytics, AdNetworkType.HYPRMX, request.adType, request.assetKey, request.adUnitId, getSdkVersion());
        // The timer reports a timeout to the listener on its own if neither availability callback
        // cancels it first.
        timeoutTracker = new LoadTimer(request.settings.getLoadAdTimeoutSeconds(), eventTracker);
    }

    public static String getSdkVersion() {
        return HyprmxInitializer.getVersion();
    }

    @Override
    public void destroy() {
    }

    public AdType getAdType() {
        return adType;
    }

    @Override
    public void load(final Context context) {
        try {
            Logger.logEnter();
            eventTracker.log("LC");
            // This only starts initialization once per process. Later loads skip this step and
            // just wait on the shared latch below.
            HyprmxInitializer.initialize(context, distributorId, settings.getLoadAdTimeoutSeconds());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The wait returns false when the latch is not released within the load
                        // timeout. That case is reported as a load failure.
                        if (HyprmxInitializer.awaitInitialization(settings.getLoadAdTimeoutSeconds())) {

                            // The latch is released on failed initialization as well as on
                            // success, so a true result alone does not prove the SDK is ready.
                            if (HyprMX.INSTANCE.getInitializationState() != HyprMXState.INITIALIZATION_COMPLETE) {
                                Logger.error("Load called but not initialized. failing load.");
                                notifyFailedToLoad();
                                return;
                            }
                            placement = HyprMX.INSTANCE.getPlacement(placementName);
                            // The timer starts before loadAd() so that it covers the whole network
                            // request. onAdAvailable and onAdNotAvailable cancel it.
                            timeoutTracker.start(listener);
                            // This object is registered as the placement's listener, which is how
                            // the callbacks below receive results for this load.
                            placement.setPlacementListener(HyprmxFullScreenAdProvider.this).loadAd();
                        } else {
                            notifyFailedToLoad();
                        }
                    } catch (Throwable t) {
                        DiagnosticsLog.getInstance().logException(HandledExceptionKeys.FAILED_LOADING_ADD, t);
                        notifyFailedToLoad();
                    }

                }
            }).start();
        } catch (Throwable t) {
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
            notifyFailedToLoad();
        }

    }

    @Override
    public void onAdAvailable(Placement placement) {
        try {
            Logger.logEnter();
            eventTracker.log("OL");
            // If the timer already fired, the listener was told about the timeout, so a late
            // success is logged but not forwarded. This avoids a second load result for one load.
            if (timeoutTracker.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                return;
            }

            if (listener != null) {
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onLoaded(name());
                        } catch (Throwable t) {
                            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable error) {
            Logger.error("error:", error);
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, error);
        }
    }

    private static String name() {
        return "HyprmxFullScreenAdProvider";
    }

    @Override
    public void onAdClosed(Placement placement, boolean finished) {
        try {
            Logger.logEnter();
            eventTracker.log("OC");

            if (listener != null) {
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClosed();
                            listener.onNoLongerAvailable();
                        } catch (Throwable t) {
                            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    @Override
    public void onAdDisplayError(Placement placement, HyprMXErrors errorCode) {
        // The HyprMX error name goes only into the event log. The listener gets the generic
        // SHOW_FAILED.
        notifyFailedToShow(errorCode.name());
    }

    @Override
    public void onAdExpired(Placement placement) {
        try {
            Logger.logEnter();
            Logger.debug("Ad expired at placement: " + placement.getName());
            if (listener != null) {
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onNoLongerAvailable();
                        } catch (Throwable t) {
                            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    @Override
    public void onAdNotAvailable(Placement placement) {
        try {
            Logger.logEnter();

            eventTracker.log("OF");

            // The same timeout guard as in onAdAvailable, so a late failure after a timeout
            // reports nothing further.
            if (timeoutTracker.cancel() == TimeoutHelper.CancelResult.ALREADY_TIMED_OUT) {
                return;
            }

            if (listener != null) {
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(AdError.UNKNOWN);
                        } catch (Throwable t) {
                            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    @Override
    public void onAdRewarded(Placement placement, String rewardName, int rewardAmount) {
        try {
            Logger.logEnter();
            // Rewards are expected only for REWARDED_VIDEO providers.
            Logger.assertTrue(adType == AdType.REWARDED_VIDEO);
            // The amount is stored as text, so 10 becomes "10" in both the event log and the
            // Reward.
            final Reward reward = new Reward(rewardName, String.valueOf(rewardAmount));

            eventTracker.log("ORC", "rn", reward.getName(), "ra", reward.getAmount());

            if (listener != null) {
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onRewardedVideoCompleted(reward);
                        } catch (Throwable t) {
                            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    @Override
    public void onAdStarted(Placement placement) {
        try {
            Logger.logEnter();
            // One start callback is logged as both an open and an impression, and the listener
            // gets onOpened then onImpression in that order.
            eventTracker.log("OO");
            eventTracker.log("OI");

            if (listener != null) {
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onOpened();
                            listener.onImpression();
                        } catch (Throwable t) {
                            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAd(Context context) {
        try {
            Logger.logEnter();
            eventTracker.log("SC");

            // placement stays null until the background load thread fetches it. Showing before
            // that, or before an ad is available, fails with the reason "not ready".
            if (placement != null && placement.isAdAvailable()) {
                placement.showAd();
            } else {
                notifyFailedToShow("not ready");
            }
        } catch (Throwable t) {
            Logger.error("error:", t);
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.FAILED_SHOWING_ADD, t);
            notifyFailedToShow("exception");
        }
    }

    /**
     * This always reports INTERNAL_ERROR, whatever the cause. It does not touch the load timer.
     */
    private void notifyFailedToLoad() {
        try {
            eventTracker.log("OF", "re", AdError.INTERNAL_ERROR.name());

            if (listener != null) {
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
                        } catch (Throwable t) {
                            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * The reason text reaches only the event log, prefixed with the provider name. The listener
     * always receives SHOW_FAILED.
     */
    private void notifyFailedToShow(final String reason) {
        try {
            Logger.logEnter();
            eventTracker.log("OFS", "re", "HyprMxFullScreenAdProvider: " + reason);

            if (listener != null) {
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToShow(AdError.SHOW_FAILED);
                        } catch (Throwable t) {
                            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }
}

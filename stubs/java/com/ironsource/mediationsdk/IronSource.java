// Stand-in for the IronSource SDK's demand-only IronSource entry point, not the real SDK.
// Load fills unless the instance id contains "nofill" (load failed, code 509) or "noanswer"
// (no callback). Callbacks are posted to the main looper.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class IronSource {

    public enum AD_UNIT {
        REWARDED_VIDEO,
        INTERSTITIAL
    }

    private static volatile ISDemandOnlyRewardedVideoListener rewardedListener;
    private static volatile ISDemandOnlyInterstitialListener interstitialListener;
    private static volatile boolean initialized;
    private static final Set<String> readyRewarded = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> readyInterstitials = Collections.synchronizedSet(new HashSet<String>());

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedListener = listener;
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    /**
     * Only sets a flag and logs; the app key and ad units are ignored, unlike IronSource, which
     * initializes against its servers.
     */
    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... adUnits) {
        initialized = true;
        Log.i("StandIn", "IronSource.initISDemandOnly appKey=" + appKey + " units=" + Arrays.toString(adUnits));
    }

    /**
     * Only logged; consent changes nothing here.
     */
    public static void setConsent(boolean consent) {
        Log.i("StandIn", "IronSource.setConsent " + consent);
    }

    public static void setMetaData(String key, String value) {
        Log.i("StandIn", "IronSource.setMetaData " + key + "=" + value);
    }

    public static void loadISDemandOnlyRewardedVideo(String instanceId) {
        load(instanceId, true);
    }

    public static void loadISDemandOnlyInterstitial(String instanceId) {
        load(instanceId, false);
    }

    private static void load(final String instanceId, final boolean rewarded) {
        Log.i("StandIn", "IronSource.load " + (rewarded ? "rv " : "is ") + instanceId + (initialized ? "" : " (not initialized)"));
        if (instanceId.contains("noanswer")) {
            return;
        }
        final boolean fill = !instanceId.contains("nofill");
        post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    (rewarded ? readyRewarded : readyInterstitials).add(instanceId);
                }
                IronSourceError noFill = new IronSourceError(509, "No fill");
                if (rewarded && rewardedListener != null) {
                    if (fill) rewardedListener.onRewardedVideoAdLoadSuccess(instanceId);
                    else rewardedListener.onRewardedVideoAdLoadFailed(instanceId, noFill);
                } else if (!rewarded && interstitialListener != null) {
                    if (fill) interstitialListener.onInterstitialAdReady(instanceId);
                    else interstitialListener.onInterstitialAdLoadFailed(instanceId, noFill);
                }
            }
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return readyRewarded.contains(instanceId);
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyInterstitials.contains(instanceId);
    }

    /**
     * An ad that is ready opens, rewards (rewarded video) and closes; one that is not fails to show.
     */
    public static void showISDemandOnlyRewardedVideo(final String instanceId) {
        final boolean ready = readyRewarded.remove(instanceId);
        Log.i("StandIn", "IronSource.show rv " + instanceId + " ready=" + ready);
        // All callbacks are queued at once, so the ad closes on the next main-loop turns without
        // any user action.
        post(new Runnable() {
            @Override
            public void run() {
                if (rewardedListener == null) {
                    return;
                }
                if (!ready) {
                    rewardedListener.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
                    return;
                }
                rewardedListener.onRewardedVideoAdOpened(instanceId);
                // The reward always falls between opened and closed here, whereas IronSource may
                // deliver the rewarded and closed events in either order.
                rewardedListener.onRewardedVideoAdRewarded(instanceId);
                rewardedListener.onRewardedVideoAdClosed(instanceId);
            }
        });
    }

    public static void showISDemandOnlyInterstitial(final String instanceId) {
        final boolean ready = readyInterstitials.remove(instanceId);
        Log.i("StandIn", "IronSource.show is " + instanceId + " ready=" + ready);
        post(new Runnable() {
            @Override
            public void run() {
                if (interstitialListener == null) {
                    return;
                }
                if (!ready) {
                    interstitialListener.onInterstitialAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
                    return;
                }
                interstitialListener.onInterstitialAdOpened(instanceId);
                interstitialListener.onInterstitialAdClosed(instanceId);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

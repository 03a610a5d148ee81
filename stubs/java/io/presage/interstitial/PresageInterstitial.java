// Stand-in for the Ogury (Presage) SDK's PresageInterstitial, not the real SDK.
// Load fills unless the ad unit id contains "nofill" (onAdNotAvailable) or "noanswer" (no callback).
// Callbacks are posted to the main looper.
package io.presage.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.presage.common.AdConfig;

public class PresageInterstitial {

    private final String adUnitId;
    private volatile PresageInterstitialCallback callback;
    private volatile boolean loaded;

    /**
     * The context is ignored here; only the ad unit id is kept.
     */
    public PresageInterstitial(Context context, AdConfig adConfig) {
        this.adUnitId = adConfig.getAdUnitId();
    }

    public void setInterstitialCallback(PresageInterstitialCallback callback) {
        this.callback = callback;
    }

    /**
     * onAdError is never called here; a load only fills, reports no fill or stays silent.
     */
    public void load() {
        Log.i("StandIn", "Presage.load " + getClass().getSimpleName() + " " + adUnitId);
        if (adUnitId.contains("noanswer")) {
            return;
        }
        if (adUnitId.contains("nofill")) {
            post(new Runnable() {
                @Override
                public void run() {
                    loaded = false;
                    if (callback != null) {
                        callback.onAdNotAvailable();
                    }
                }
            });
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAdAvailable();
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (callback != null) {
                    callback.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Displayed and closed are queued back to back, so the ad closes with no user action, unlike
     * Ogury, where close waits for the viewer.
     */
    public void show() {
        Log.i("StandIn", "Presage.show " + getClass().getSimpleName() + " " + adUnitId + " loaded=" + loaded);
        if (!loaded) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onAdNotLoaded();
                    }
                }
            });
            return;
        }
        loaded = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAdDisplayed();
                }
            }
        });
        onDisplayed();
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAdClosed();
                }
            }
        });
    }

    /**
     * Runs between display and close; the opt-in video rewards here.
     */
    protected void onDisplayed() {
    }

    protected static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

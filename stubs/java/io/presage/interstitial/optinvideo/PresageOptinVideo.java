// Stand-in for the Ogury (Presage) SDK's PresageOptinVideo, not the real SDK.
// Load fills unless the ad unit id contains "nofill" (onAdNotAvailable) or "noanswer" (no callback).
// Callbacks are posted to the main looper.
package io.presage.interstitial.optinvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.presage.common.AdConfig;
import io.presage.common.network.models.RewardItem;

public class PresageOptinVideo {

    private final String adUnitId;
    private volatile PresageOptinVideoCallback callback;
    private volatile boolean loaded;

    public PresageOptinVideo(Context context, AdConfig adConfig) {
        this.adUnitId = adConfig.getAdUnitId();
    }

    public void setOptinVideoCallback(PresageOptinVideoCallback callback) {
        this.callback = callback;
    }

    public void load() {
        Log.i("StandIn", "Presage.load optin video " + adUnitId);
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

    public void show() {
        Log.i("StandIn", "Presage.show optin video " + adUnitId + " loaded=" + loaded);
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
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAdRewarded(new RewardItem("coins", "10"));
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAdClosed();
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

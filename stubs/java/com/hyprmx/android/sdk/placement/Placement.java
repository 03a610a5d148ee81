// Stand-in for the HyprMX SDK's Placement, not the real SDK.
// Load fills unless the name contains "nofill" (onAdNotAvailable) or "noanswer" (no callback).
// A name containing "interstitial" gives no reward on show. Callbacks are posted to the main looper.
package com.hyprmx.android.sdk.placement;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hyprmx.android.sdk.core.HyprMXErrors;

public class Placement {

    private final String name;
    private volatile RewardedPlacementListener listener;
    private volatile boolean available;

    public Placement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Placement setPlacementListener(RewardedPlacementListener listener) {
        this.listener = listener;
        return this;
    }

    public void loadAd() {
        Log.i("StandIn", "HyprMX.loadAd " + name);
        if (name.contains("noanswer")) {
            return;
        }
        final Placement placement = this;
        final boolean fill = !name.contains("nofill");
        post(new Runnable() {
            @Override
            public void run() {
                available = fill;
                if (listener != null) {
                    if (fill) listener.onAdAvailable(placement);
                    else listener.onAdNotAvailable(placement);
                }
            }
        });
    }

    public boolean isAdAvailable() {
        return available;
    }

    /**
     * Started, rewarded and closed are all queued at once with finished always true, so the ad
     * closes with no user action, unlike HyprMX, where close waits for the viewer.
     */
    public void showAd() {
        Log.i("StandIn", "HyprMX.showAd " + name + " available=" + available);
        final Placement placement = this;
        if (!available) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdDisplayError(placement, HyprMXErrors.DISPLAY_ERROR);
                    }
                }
            });
            return;
        }
        available = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdStarted(placement);
                }
            }
        });
        if (!name.contains("interstitial")) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdRewarded(placement, "coins", 10);
                    }
                }
            });
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdClosed(placement, true);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

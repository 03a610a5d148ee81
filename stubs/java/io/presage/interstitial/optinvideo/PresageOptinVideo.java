// Stand-in for the Ogury (Presage) SDK's PresageOptinVideo, not the real SDK.
// Loads and shows as the PresageInterstitial stand-in does, and rewards between display and close.
package io.presage.interstitial.optinvideo;

import android.content.Context;

import io.presage.common.AdConfig;
import io.presage.common.network.models.RewardItem;
import io.presage.interstitial.PresageInterstitial;

public class PresageOptinVideo extends PresageInterstitial {

    private volatile PresageOptinVideoCallback callback;

    public PresageOptinVideo(Context context, AdConfig adConfig) {
        super(context, adConfig);
    }

    public void setOptinVideoCallback(PresageOptinVideoCallback callback) {
        this.callback = callback;
        setInterstitialCallback(callback);
    }

    @Override
    protected void onDisplayed() {
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAdRewarded(new RewardItem("coins", "10"));
                }
            }
        });
    }
}

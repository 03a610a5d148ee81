/*
 * Demonstrates the app side of the SDK. onCreate sets consent and a user id, registers this
 * activity as the ads listener, initializes with an app id and asks for a rewarded video. onLoaded
 * then shows the placement it was given at once. Every callback prints its event. The static
 * finished flag is set when the ad closes or fails to load or show, and ExampleRun polls it to
 * know when to stop pumping the main looper.
 */
package com.melravo.example;

import android.app.Activity;
import android.os.Bundle;

import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AdsListener;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.mediation.Reward;

/**
 * The host app's part: settings, init, a listener, then a rewarded video loaded and shown.
 */
public class ExampleActivity extends Activity implements AdsListener {
    /**
     * Volatile because the ExampleRun test thread reads it between looper idles, while these
     * callbacks write it.
     */
    static volatile boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Pam.setPrivacyConsent(this, Pam.PrivacyConsent.NON_RESTRICTED);
        Pam.setUserId("example-user");
        Pam.addAdsManagerListener(this);
        Pam.init(this, "demo-app");
        // No placement is passed here; the placement later shown is whatever onLoaded reports.
        Pam.loadRewardedVideo(this);
    }

    public void onLoaded(AdType adType, String placement) {
        System.out.println("onLoaded " + adType + " " + placement);
        // Shows as soon as the ad loads, so a run goes load, then show, then onClosed or
        // onFailedToShow, and either of those ends the loop.
        Pam.showRewardedVideo(placement);
    }

    public void onFailedToLoad(AdType adType, String placement, AdError error) {
        System.out.println("onFailedToLoad " + adType + " " + placement + " " + error);
        finished = true;
    }

    public void onOpened(AdType adType, String placement) {
        System.out.println("onOpened " + adType + " " + placement);
    }

    public void onImpression(AdType adType, String placement) {
        System.out.println("onImpression " + adType + " " + placement);
    }

    public void onClicked(AdType adType, String placement) {
        System.out.println("onClicked " + adType + " " + placement);
    }

    public void onClosed(AdType adType, String placement) {
        System.out.println("onClosed " + adType + " " + placement);
        finished = true;
    }

    /**
     * A completed video does not set finished on its own; the run keeps waiting for onClosed.
     */
    public void onRewardedVideoCompleted(AdType adType, String placement, Reward reward) {
        System.out.println("onRewardedVideoCompleted " + adType + " " + placement + " " + reward);
    }

    public void onFailedToShow(AdType adType, String placement, AdError error) {
        System.out.println("onFailedToShow " + adType + " " + placement + " " + error);
        finished = true;
    }

    public void onNoLongerAvailable(AdType adType, String placement) {
        System.out.println("onNoLongerAvailable " + adType + " " + placement);
    }
}

package com.melravo.sdk.mediation;

/**
 * The events of one network ad, from load to close.
 */
public interface AdListener {
    void onLoaded(String data);

    void onFailedToLoad(AdError error);

    void onImpression();

    void onOpened();

    void onClosed();

    void onRewardedVideoCompleted(Reward reward);

    void onClicked();

    void onFailedToShow(AdError error);

    void onNoLongerAvailable();
}

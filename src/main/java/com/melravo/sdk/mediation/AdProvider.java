package com.melravo.sdk.mediation;

import android.content.Context;

/**
 * One network's full screen ad. Results reach the listener set with setListener.
 */
public interface AdProvider {
    void load(Context context);

    void showAd(Context context);

    void setListener(AdListener listener);

    void destroy();
}

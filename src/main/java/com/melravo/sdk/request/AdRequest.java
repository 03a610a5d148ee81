package com.melravo.sdk.request;

import android.content.Context;

import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.EventsSender;

/**
 * What a network adapter is built from: the network's app id (asset key) and ad unit id of one
 * ad source, with the ad type, the settings of the instructions and the events sender.
 */
public class AdRequest {
    public final Context context;
    public final AdType adType;
    public final String assetKey;
    public final String adUnitId;
    public final AppMediationSettings settings;
    public final EventsSender analytics = EventsSender.getInstance();

    public AdRequest(Context context, AdType adType, String assetKey, String adUnitId, AppMediationSettings settings) {
        this.context = context;
        this.adType = adType;
        this.assetKey = assetKey;
        this.adUnitId = adUnitId;
        this.settings = settings;
    }
}

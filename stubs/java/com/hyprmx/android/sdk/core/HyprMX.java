// Stand-in for the HyprMX SDK's HyprMX entry point, not the real SDK.
// Init completes unless the distributor id contains "fail". Callbacks are posted to the main looper.
package com.hyprmx.android.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.placement.Placement;

import java.util.HashMap;
import java.util.Map;

public final class HyprMX {

    public static final HyprMX INSTANCE = new HyprMX();

    private volatile HyprMXState state = HyprMXState.NOT_INITIALIZED;
    private final Map<String, Placement> placements = new HashMap<>();

    private HyprMX() {
    }

    /**
     * Only the distributor id is used to decide the outcome; context and consent are only logged,
     * and init ends on the next main-loop turn with no network call, unlike HyprMX.
     */
    public void initialize(Context context, String distributorId, String userId, ConsentStatus consentStatus,
                           final HyprMXIf.HyprMXInitializationListener listener) {
        Log.i("StandIn", "HyprMX.initialize distributor=" + distributorId + " user=" + userId
                + " consent=" + consentStatus);
        final boolean fail = distributorId != null && distributorId.contains("fail");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    state = HyprMXState.INITIALIZATION_FAILED;
                    Log.i("StandIn", "HyprMX init failed");
                    if (listener != null) {
                        listener.initializationFailed();
                    }
                } else {
                    state = HyprMXState.INITIALIZATION_COMPLETE;
                    Log.i("StandIn", "HyprMX init complete");
                    if (listener != null) {
                        listener.initializationComplete();
                    }
                }
            }
        });
    }

    /**
     * Only logged; the flag changes nothing here.
     */
    public void setAgeRestrictedUser(boolean ageRestrictedUser) {
        Log.i("StandIn", "HyprMX.setAgeRestrictedUser " + ageRestrictedUser);
    }

    public HyprMXState getInitializationState() {
        return state;
    }

    public synchronized Placement getPlacement(String name) {
        Placement placement = placements.get(name);
        if (placement == null) {
            placement = new Placement(name);
            placements.put(name, placement);
        }
        return placement;
    }
}

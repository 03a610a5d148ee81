/*
 * After start, polls the shared placement state on the main looper every 100 ms. The first READY
 * is reported as onLoaded with the instance id, and NO_FILL as a no-fill failure. Once the
 * manager's load time has passed, TIMEOUT is reported. Each run either ends with exactly one
 * listener call or posts itself again.
 */
package com.melravo.sdk.providers.ironsource;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.providers.common.PlacementStateTracker;

/**
 * Watches the tracker state of one placement load on the main looper, and turns READY or NO_FILL,
 * or the manager's load time running out, into the listener's result.
 */
class LoadTask implements Runnable {
    private static final long POLL_MS = 100;

    private final IronSourceAdManager manager;
    private final AdPlacement placement;
    private final AdListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startTime;

    LoadTask(IronSourceAdManager manager, AdPlacement placement, AdListener listener) {
        this.manager = manager;
        this.placement = placement;
        this.listener = listener;
    }

    void start() {
        // Timing uses uptimeMillis, so a change to the wall clock does not shorten or stretch the
        // timeout.
        startTime = SystemClock.uptimeMillis();
        handler.post(this);
    }

    @Override
    public void run() {
        // A state left over from an earlier load of the same key is reported at once. A missing
        // (null) or LOADING state keeps polling.
        PlacementStateTracker.State state = manager.placementStateTracker.getState(placement.getKey());
        if (state == PlacementStateTracker.State.READY) {
            listener.onLoaded(placement.getInstanceId());
        } else if (state == PlacementStateTracker.State.NO_FILL) {
            listener.onFailedToLoad(AdError.NO_FILL);
        } else if (SystemClock.uptimeMillis() - startTime >= manager.loadTimeMillis) {
            listener.onFailedToLoad(AdError.TIMEOUT);
        } else {
            handler.postDelayed(this, POLL_MS);
        }
    }
}

package com.melravo.sdk.providers.common;

import com.melravo.sdk.common.AppUtils;

/**
 * A one-shot timeout on the main looper that races a result: whichever of the timeout and cancel
 * comes first wins, and cancel tells a late result that the timeout already fired.
 */
public class TimeoutHelper {
    public enum CancelResult {
        CANCELLED,
        ALREADY_TIMED_OUT
    }

    private int generation;
    private boolean timedOut;

    /**
     * A new start replaces the previous one, whose timeout then never fires.
     */
    synchronized void start(long delayMs, final Runnable onTimeout) {
        final int started = ++generation;
        timedOut = false;
        AppUtils.postDelayed(delayMs, new Runnable() {
            @Override
            public void run() {
                if (fire(started)) {
                    onTimeout.run();
                }
            }
        });
    }

    private synchronized boolean fire(int started) {
        if (started != generation) {
            return false;
        }
        timedOut = true;
        return true;
    }

    /**
     * Stops the pending timeout, if any.
     */
    synchronized CancelResult cancel() {
        if (timedOut) {
            return CancelResult.ALREADY_TIMED_OUT;
        }
        generation++;
        return CancelResult.CANCELLED;
    }
}

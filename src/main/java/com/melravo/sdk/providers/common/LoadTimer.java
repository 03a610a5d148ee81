package com.melravo.sdk.providers.common;

import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;

/**
 * Fails a network load with TIMEOUT when no result cancels it within the load timeout.
 */
public class LoadTimer {
    private final int timeoutSeconds;
    private final AdEventLogger logger;
    private final TimeoutHelper timeout = new TimeoutHelper();

    public LoadTimer(int timeoutSeconds, AdEventLogger logger) {
        this.timeoutSeconds = timeoutSeconds;
        this.logger = logger;
    }

    public void start(final AdListener listener) {
        timeout.start(timeoutSeconds * 1000L, new Runnable() {
            @Override
            public void run() {
                logger.log("OF", "re", AdError.TIMEOUT.name());
                if (listener != null) {
                    listener.onFailedToLoad(AdError.TIMEOUT);
                }
            }
        });
    }

    /**
     * ALREADY_TIMED_OUT tells the caller to drop its late result.
     */
    public TimeoutHelper.CancelResult cancel() {
        return timeout.cancel();
    }
}

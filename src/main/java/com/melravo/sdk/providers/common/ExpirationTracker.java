package com.melravo.sdk.providers.common;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.AdListener;

/**
 * Reports a loaded ad as no longer available once it outlives the network's expiration time. A
 * time of 0 never expires.
 */
public class ExpirationTracker {
    private final long expirationSeconds;
    private final TimeoutHelper timeout = new TimeoutHelper();

    public ExpirationTracker(long expirationSeconds) {
        this.expirationSeconds = expirationSeconds;
    }

    public void start(final AdListener listener, final String name) {
        if (expirationSeconds <= 0) {
            return;
        }
        timeout.start(expirationSeconds * 1000L, new Runnable() {
            @Override
            public void run() {
                Logger.debug(name + ": loaded ad expired");
                if (listener != null) {
                    listener.onNoLongerAvailable();
                }
            }
        });
    }

    public void stop() {
        timeout.cancel();
    }
}

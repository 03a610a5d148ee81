package com.melravo.sdk.mediation;

import java.util.UUID;

class RetryDelayPolicy {
    static String generateRequestId() {
        return UUID.randomUUID().toString();
    }

    /**
     * How long a failed network load answers later loads with the same failure. A network error
     * or a timeout may pass at once, so those are retried straight away.
     */
    static int getDelaySeconds(AdError error, AppMediationSettings settings) {
        if (error == AdError.NETWORK_ERROR || error == AdError.TIMEOUT) {
            return 0;
        }
        return settings.getRetryDelaySeconds();
    }
}

package com.melravo.sdk.mediation;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the instructions that apply to every network; the defaults hold for what the
 * instructions leave out.
 */
public class AppMediationSettings {
    private int loadAdTimeoutSeconds = 30;
    private int retryDelaySeconds = 15;
    private Map<String, Long> adExpirationTimeByNetwork = new HashMap<>();

    public AppMediationSettings() {
    }

    public int getLoadAdTimeoutSeconds() {
        return loadAdTimeoutSeconds;
    }

    int getRetryDelaySeconds() {
        return retryDelaySeconds;
    }

    /**
     * Seconds a loaded ad of the network (by its short id) stays usable; 0 when it does not expire.
     */
    public long getAdExpirationTimeByNetwork(String networkShortId) {
        Long seconds = adExpirationTimeByNetwork.get(networkShortId);
        return seconds == null ? 0 : seconds;
    }
}

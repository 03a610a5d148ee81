package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

public enum AdError implements Proguard.Keep {
    UNKNOWN,
    NO_FILL,
    NETWORK_ERROR,
    SERVER_ERROR,
    INTERNAL_ERROR,
    INVALID_REQUEST,
    NOT_CONFIGURED,
    DISABLED,
    TIMEOUT,
    SHOW_FAILED,
    /**
     * A serving limit of the matched rule (impressions per day or hour, minutes between ads) was
     * reached.
     */
    CAPPED
}

package com.melravo.sdk.mediation;

/**
 * The instructions do not give a usable waterfall, for example no rule matches or a waterfall
 * names a missing source.
 */
class MediationConfigException extends Exception {
    MediationConfigException(MediationInstructions instructions, String message) {
        super(message);
    }

    MediationConfigException(MediationInstructions instructions, Throwable cause) {
        super(cause.getMessage(), cause);
    }
}

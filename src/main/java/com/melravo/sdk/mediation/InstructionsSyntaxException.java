package com.melravo.sdk.mediation;

/**
 * The instructions body could not be parsed. getDetails holds the body.
 */
class InstructionsSyntaxException extends Exception {
    private final String details;

    InstructionsSyntaxException(String details, Throwable cause) {
        super("Could not parse mediation instructions", cause);
        this.details = details;
    }

    String getDetails() {
        return details;
    }
}

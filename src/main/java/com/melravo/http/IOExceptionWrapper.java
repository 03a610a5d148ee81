package com.melravo.http;

import java.io.IOException;

/**
 * Carries a non-IO exception thrown inside a call, so callers only have to handle IOException.
 */
public class IOExceptionWrapper extends IOException {

    public IOExceptionWrapper(Throwable cause) {
        super(cause);
    }
}

package com.dralelix.sdk.core;

/**
 * Thrown when the SDK needs the application context and none has been set.
 */
public class DQNullContextException extends Exception {

    private static final long serialVersionUID = 1L;

    public DQNullContextException() {
        super("The application context has not been set");
    }
}

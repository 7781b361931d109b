package com.tellatec.smartglass.support.camera2.internal;

/**
 * Thrown when the compatibility layer finds itself in a state its own code should never produce.
 */
public class ImplementationException extends RuntimeException {
    public ImplementationException(String message) {
        super(message);
    }

    public ImplementationException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Raised when a binder's interface descriptor differs from the expected one, and keeps the
 * reported descriptor for the caller.
 */
package com.tellatec.smartglass.core.internal.protocol;

public class UnknownDescriptorException extends Exception {
    private final String mDescriptor;

    UnknownDescriptorException(String descriptor) {
        super("Unknown binder interface descriptor");
        mDescriptor = descriptor;
    }

    public String getDescriptor() {
        return mDescriptor;
    }
}

/*
 * Event object holding an integer error code, set once at construction and read through getError.
 */
package com.ixbevo.remoteeye.integrations.tellatec.events;

/**
 * sent when an error happens
 */
public class OnTellatecServiceError {

    public OnTellatecServiceError(int error){
        this.error = error;
    }

    public int getError() {
        return error;
    }

    private int error;
}

/*
 * Holds no state; an instance can only be told apart by its type.
 */
package com.ixbevo.remoteeye.events.android;

public class OnAppBackground {
    public OnAppBackground() {
    }
}

/*
 * Carries a single read-only success flag that is given at construction.
 */
package com.ixbevo.remoteeye.events

class UnlinkResponseEvent(val success: Boolean)

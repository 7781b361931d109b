/*
 * Carries one read-only Boolean, isMicActive, which is set at construction.
 */
package com.ixbevo.remoteeye.events

class MuteButtonClickedEvent(val isMicActive: Boolean)

/*
 * Declares an empty class, so an instance carries no state at all.
 */
package com.ixbevo.remoteeye.events

class HideBluePointerEvent

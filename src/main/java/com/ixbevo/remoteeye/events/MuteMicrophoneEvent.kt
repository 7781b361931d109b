/*
 * Keeps index 0 of JSON array A as a raw string, not a Boolean, and bases equality and hashing on
 * it.
 */
package com.ixbevo.remoteeye.events

import kotlin.properties.Delegates
import org.json.JSONException
import org.json.JSONObject

class MuteMicrophoneEvent(jsonObject: JSONObject) {

    /**
     * Unassigned after a JSONException, so reading it, or calling equals or hashCode, throws
     * IllegalStateException.
     */
    var muteMicrophone: String by Delegates.notNull()
        private set

    init {
        try {
            this.muteMicrophone = jsonObject.getJSONArray("A").getString(0)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val event = other as MuteMicrophoneEvent
        return muteMicrophone == event.muteMicrophone
    }

    override fun hashCode(): Int {
        return muteMicrophone.hashCode()
    }
}

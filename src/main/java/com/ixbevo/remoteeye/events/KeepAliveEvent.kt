/*
 * Holds the string at index 0 of JSON array A, and compares and hashes instances by that string
 * only.
 */
package com.ixbevo.remoteeye.events

import kotlin.properties.Delegates
import org.json.JSONException
import org.json.JSONObject

class KeepAliveEvent(jsonObject: JSONObject) {

    /**
     * Left unassigned when the JSON lacks it, so reading it then throws IllegalStateException.
     */
    var alive: String by Delegates.notNull()
        private set

    init {
        try {
            this.alive = jsonObject.getJSONArray("A").getString(0)
        } catch (e: JSONException) {
            // The error is only printed, so the constructor still returns normally.
            e.printStackTrace()
        }

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val event = other as KeepAliveEvent
        return alive == event.alive
    }

    override fun hashCode(): Int {
        return alive.hashCode()
    }

}

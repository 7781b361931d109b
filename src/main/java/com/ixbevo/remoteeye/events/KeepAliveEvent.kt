package com.ixbevo.remoteeye.events

import kotlin.properties.Delegates
import org.json.JSONException
import org.json.JSONObject

/**
 * alive is taken as the first string in array A.
 */
class KeepAliveEvent(jsonObject: JSONObject) {

    var alive: String by Delegates.notNull()
        private set

    /**
     * A JSONException is only printed, leaving alive unset. Any later read, including equals or
     * hashCode, then throws IllegalStateException.
     */
    init {
        try {
            this.alive = jsonObject.getJSONArray("A").getString(0)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val event = o as KeepAliveEvent
        return if (alive != null) alive == event.alive else event.alive == null
    }

    override fun hashCode(): Int {
        return if (alive != null) alive!!.hashCode() else 0
    }

}

package com.ixbevo.remoteeye.events

import kotlin.properties.Delegates
import org.json.JSONException
import org.json.JSONObject

/**
 * muteMicrophone holds the first entry of array A, read as a string, not a boolean.
 */
class MuteMicrophoneEvent(jsonObject: JSONObject) {

    var muteMicrophone: String by Delegates.notNull()
        private set

    /**
     * A JSONException is only printed and muteMicrophone stays unset. Reading it afterwards,
     * including from equals or hashCode, throws IllegalStateException.
     */
    init {
        try {
            this.muteMicrophone = jsonObject.getJSONArray("A").getString(0)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val event = o as MuteMicrophoneEvent
        return if (muteMicrophone != null) muteMicrophone == event.muteMicrophone else event.muteMicrophone == null
    }

    override fun hashCode(): Int {
        return if (muteMicrophone != null) muteMicrophone!!.hashCode() else 0
    }
}

/*
 * Reads a document URL from index 0 of JSON array A, and compares and hashes instances by that URL
 * alone.
 */
package com.ixbevo.remoteeye.events

import kotlin.properties.Delegates
import org.json.JSONException
import org.json.JSONObject

class DownloadDocumentEvent(jsonObject: JSONObject) {

    /**
     * Stays unassigned if parsing fails, so reading it, or calling equals or hashCode, then throws
     * IllegalStateException.
     */
    var documentUrl: String by Delegates.notNull()
        private set

    init {
        try {
            this.documentUrl = jsonObject.getJSONArray("A").getString(0)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val event = other as DownloadDocumentEvent

        return documentUrl == event.documentUrl
    }

    override fun hashCode(): Int {
        return documentUrl.hashCode()
    }
}

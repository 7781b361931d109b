/*
 * isRecording is the first entry of array A read as a boolean; a missing or unreadable entry
 * throws from the constructor.
 */
package com.ixbevo.remoteeye.events

import org.json.JSONObject

class RemoteRecordingEvent(jsonObject: JSONObject) {

    val isRecording: Boolean = jsonObject.getJSONArray("A").getBoolean(0)
}

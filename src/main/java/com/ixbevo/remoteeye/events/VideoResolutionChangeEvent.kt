/*
 * Reads an integer from index 0 of A; the constructor throws if it cannot.
 */
package com.ixbevo.remoteeye.events

import org.json.JSONObject

class VideoResolutionChangeEvent(jsonObject: JSONObject) {

    val resolution: Int = jsonObject.getJSONArray("A").getInt(0)
}

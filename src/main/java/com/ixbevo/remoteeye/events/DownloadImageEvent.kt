package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * imageUrl is the first string in array A. Errors are thrown from the constructor.
 */
class DownloadImageEvent(jsonObject: JSONObject) {

    val imageUrl: String = jsonObject.getJSONArray("A").getString(0)
}

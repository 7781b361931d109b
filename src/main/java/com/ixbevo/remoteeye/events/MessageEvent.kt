package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * message is the first string in array A, HTML as the expert wrote it.
 */
class MessageEvent(jsonObject: JSONObject) {

    val message: String = jsonObject.getJSONArray("A").getString(0)
}

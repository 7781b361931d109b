package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * imageBase64 is the first string in array A. Errors are thrown from the constructor.
 */
class EditImageEvent(jsonObject: JSONObject) {

    val imageBase64: String = jsonObject.getJSONArray("A").getString(0)
}

/*
 * Parses the string at index 0 of array A as nested JSON and reads action and id from it; any bad
 * input makes the constructor throw.
 */
package com.ixbevo.remoteeye.events

import org.json.JSONObject

class CanvasObjectEvent(jsonObject: JSONObject) {

    val params: JSONObject = JSONObject(jsonObject.getJSONArray("A").getString(0))
    val action: String = params.getString("action")
    val id: Int = params.getInt("id")

}

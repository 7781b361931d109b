/*
 * zoom is the first entry of array A read as an int; a missing or non-numeric entry throws from
 * the constructor.
 */
package com.ixbevo.remoteeye.events

import org.json.JSONObject

class ZoomEvent(jsonObject: JSONObject) {

    val zoom: Int = jsonObject.getJSONArray("A").getInt(0)
}

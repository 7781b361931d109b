/*
 * isActive is the first entry of array A read as a boolean; a missing or unreadable entry throws
 * from the constructor.
 */
package com.ixbevo.remoteeye.events

import org.json.JSONObject

class ShowMainScreenEvent(jsonObject: JSONObject) {

    val isActive: Boolean = jsonObject.getJSONArray("A").getBoolean(0)
}

package com.ixbevo.remoteeye.events

import org.json.JSONObject

class RejectedDeviceCallEvent(jsonObject: JSONObject) {

    /**
     * The first entry of A is the id of the expert who rejected the call, read as an int.
     */
    val expertId: Int = jsonObject.getJSONArray("A").getInt(0)
}

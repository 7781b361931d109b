package com.ixbevo.remoteeye.events

import com.ixbevo.remoteeye.video.CallResolution
import org.json.JSONObject

/**
 * A = [apiKey, sessionId, token, iceConfig JSON string ("{}" for none), resolution]. Parse errors
 * are thrown from the constructor.
 */
class CallEvent(jsonObject: JSONObject) {

    private val args = jsonObject.getJSONArray("A")
    val apiKey: String = args.getString(0)
    val sessionId: String = args.getString(1)
    val token: String = args.getString(2)
    val iceConfig: String = args.getString(3)
    val callResolution: CallResolution = CallResolution.fromValue(args.getInt(4))
}

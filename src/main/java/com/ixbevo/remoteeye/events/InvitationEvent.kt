package com.ixbevo.remoteeye.events

import org.json.JSONObject

/**
 * Built from the hub message, but no subscriber reads its arguments, so only the class itself
 * distinguishes this event.
 */
class InvitationEvent(jsonObject: JSONObject)

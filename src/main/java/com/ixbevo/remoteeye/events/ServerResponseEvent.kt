package com.ixbevo.remoteeye.events

/**
 * A REST answer as plain text, tagged with the className the request was sent with.
 */
class ServerResponseEvent(val className: String, val message: String)

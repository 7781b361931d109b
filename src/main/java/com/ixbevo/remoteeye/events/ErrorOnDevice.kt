package com.ixbevo.remoteeye.events

/**
 * A message for the user about a device fault; code tells the source (1 USB camera, 2 headset
 * disconnected, 3 headset service).
 */
class ErrorOnDevice(val message: String, val code: Int)

/*
 * A marker event with no data; its class alone tells receivers what happened.
 */
package com.ixbevo.remoteeye.events

class CancelCallEvent

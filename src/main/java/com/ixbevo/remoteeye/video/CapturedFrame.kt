/*
 * Holds one captured frame's raw bytes with its pixel width and height.
 */
package com.ixbevo.remoteeye.video

class CapturedFrame(val frame: ByteArray, val frameWidth: Int, val frameHeight: Int)

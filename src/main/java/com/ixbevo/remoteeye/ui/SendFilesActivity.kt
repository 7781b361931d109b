package com.ixbevo.remoteeye.ui

/**
 * Declared at top level, so it can be read without an instance.
 */
const val videoMegaBytesLimit = 250L

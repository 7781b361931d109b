package com.ixbevo.remoteeye.video

/**
 * Call quality chosen by the expert; value is the number the hub sends.
 */
enum class CallResolution(val value: Int) {
    HD(0),
    MEDIUM(1),
    LOW(2);

    companion object {
        /**
         * Any value that names no resolution falls back to HD.
         */
        fun fromValue(value: Int): CallResolution = values().firstOrNull { it.value == value } ?: HD
    }
}

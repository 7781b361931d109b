/*
 * Reads a relative X and Y and an integer point type from indexes 0 to 2 of JSON array A; equality
 * and hashing use all three.
 */
package com.ixbevo.remoteeye.events

import org.json.JSONException
import org.json.JSONObject

class PointerGreenEvent(jsonObject: JSONObject) {

    var relativeX: Float = 0f
        private set
    var relativeY: Float = 0f
        private set
    private var pointType: Int = 0

    init {
        try {

            relativeX = jsonObject.getJSONArray("A").getDouble(0).toFloat()
            relativeY = jsonObject.getJSONArray("A").getDouble(1).toFloat()
            pointType = jsonObject.getJSONArray("A").getInt(2)

        } catch (e: JSONException) {
            // The fields are set in order, so after a failure the earlier ones keep their parsed
            // values and the rest stay 0, e.g. a missing index 2 leaves pointType 0.
            e.printStackTrace()
        }

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as PointerGreenEvent

        // Float.compare counts NaN as equal to NaN but 0.0f as unlike -0.0f.
        return if (java.lang.Float.compare(that.relativeX, relativeX) != 0) false else if (java.lang.Float.compare(that.relativeY, relativeY) != 0) false else that.pointType == pointType

    }

    override fun hashCode(): Int {
        // -0.0f also compares equal to +0.0f here, so both hash to 0. The fields are then combined
        // with the multiplier 31.
        var result = if (relativeX != +0.0f) java.lang.Float.floatToIntBits(relativeX) else 0
        result = 31 * result + if (relativeY != +0.0f) java.lang.Float.floatToIntBits(relativeY) else 0
        result = 31 * result + pointType
        return result
    }
}

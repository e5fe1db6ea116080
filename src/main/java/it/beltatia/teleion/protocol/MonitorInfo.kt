/*
 * Holds one display's index, name, position, size and primary flag, and maps it to and from a
 * JSONObject keyed by property name, so fromJson(toJson()) gives back an equal value.
 */
package it.beltatia.teleion.protocol

import org.json.JSONObject

data class MonitorInfo(
    val index: Int,
    val name: String,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val isPrimary: Boolean
) {
    fun toJson(): JSONObject = JSONObject()
        .put("index", index).put("name", name)
        .put("x", x).put("y", y)
        .put("width", width).put("height", height)
        .put("isPrimary", isPrimary)
    companion object {
        // Each missing key falls back to its own default, so an empty object yields index 0, named
        // "Display 1", at 0,0, sized 1920x1080 and marked primary.
        fun fromJson(obj: JSONObject) = MonitorInfo(
            index = obj.optInt("index", 0),
            name = obj.optString("name", "Display 1"),
            x = obj.optInt("x", 0), y = obj.optInt("y", 0),
            width = obj.optInt("width", 1920), height = obj.optInt("height", 1080),
            isPrimary = obj.optBoolean("isPrimary", true)
        )
    }
}

/*
 * Carries one address, port, kind and priority entry and round-trips it through a JSONObject with
 * matching keys.
 */
package it.beltatia.teleion.protocol

import org.json.JSONObject

data class P2pCandidateModel(
    val address: String,
    val port: Int,
    val kind: String,
    val priority: Int
) {
    fun toJson() = JSONObject().put("address", address).put("port", port).put("kind", kind).put("priority", priority)
    companion object {
        // Missing fields become an empty address, port 0, kind "lan" and priority 100.
        fun fromJson(o: JSONObject) = P2pCandidateModel(
            o.optString("address", ""), o.optInt("port", 0),
            o.optString("kind", "lan"), o.optInt("priority", 100)
        )
    }
}

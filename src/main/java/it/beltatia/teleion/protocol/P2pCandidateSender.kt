/*
 * Gathers local peer-to-peer candidates for a live session and sends them to the other side as an
 * encrypted p2p message with a nonce and timestamp.
 */
package it.beltatia.teleion.protocol

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun sendP2pCandidates(
    p2p: AndroidPeerDirectUdpTransport,
    relayUrl: String,
    live: TeleionClientEngine.LiveCipherSession,
    engine: TeleionClientEngine
) {
    val p2pCandidates = p2p.gatherCandidates(relayUrl, live.sessionId, live.sessionToken)
    // Nothing is sent if no candidates were found or the engine dropped the session while
    // gathering.
    if (p2pCandidates.isNotEmpty() && engine.liveSessions.containsKey(live.sessionId)) {
        val arr = JSONArray()
        p2pCandidates.forEach { arr.put(it.toJson()) }
        engine.sendEncrypted(
            live, "p2p", JSONObject()
                .put("sessionNonce", p2p.localSessionNonce)
                .put("candidates", arr)
                .put("timestampUnixMs", System.currentTimeMillis())
        )
    }
}

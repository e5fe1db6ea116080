/*
 * Reacts to the peer-to-peer link going up or down by updating the engine's state for the matching
 * session and prompting a fresh keyframe from the side that needs one.
 */
package it.beltatia.teleion.protocol

import kotlinx.coroutines.flow.update
import kotlin.math.roundToInt

internal class P2pStateUpdater(
    private val live: TeleionClientEngine.LiveCipherSession,
    private val engine: TeleionClientEngine
) : (Boolean) -> Unit {
    override fun invoke(p2pActive: Boolean) {
        val transportStr = if (p2pActive) "P2P UDP" else "Cloud Relay"
        // Rounded smoothed round-trip time, at least 1, so 0.4 becomes 1; null without a
        // transport.
        val rttInt = live.p2pTransport?.smoothedRttMs?.roundToInt()?.coerceAtLeast(1)
        if (live.role == "host") {
            // After any switch, the host marks its next frame as a keyframe.
            live.forceNextKeyframe.set(true)
        }
        engine._state.update { state ->
            state.copy(
                activeViewerSession = if (state.activeViewerSession?.sessionId == live.sessionId)
                    state.activeViewerSession.copy(transportMode = transportStr, latencyMs = if (p2pActive && rttInt != null) rttInt else state.activeViewerSession.latencyMs)
                else state.activeViewerSession,
                activeHostSession = if (state.activeHostSession?.sessionId == live.sessionId)
                    state.activeHostSession.copy(transportMode = transportStr)
                else state.activeHostSession
            )
        }
        if (live.role == "viewer" && p2pActive) {
            engine.requestViewerKeyframeThrottled(live, force = true)
        }
    }
}

/*
 * For viewer sessions, asks the engine for a forced keyframe; other roles do nothing.
 */
package it.beltatia.teleion.protocol

internal class P2pKeyframeRequester(
    private val live: TeleionClientEngine.LiveCipherSession,
    private val engine: TeleionClientEngine
) : () -> Unit {
    override fun invoke() {
        if (live.role == "viewer") {
            engine.requestViewerKeyframeThrottled(live, force = true)
        }
    }
}

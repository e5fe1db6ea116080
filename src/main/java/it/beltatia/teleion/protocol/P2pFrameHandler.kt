/*
 * Passes raw peer-to-peer frames to the engine only for viewer sessions; other roles drop them.
 */
package it.beltatia.teleion.protocol

internal class P2pFrameHandler(
    private val live: TeleionClientEngine.LiveCipherSession,
    private val engine: TeleionClientEngine
) : (ByteArray) -> Unit {
    override fun invoke(rawBytes: ByteArray) {
        if (live.role == "viewer") {
            engine.handleIncomingP2pFrame(live, rawBytes)
        }
    }
}

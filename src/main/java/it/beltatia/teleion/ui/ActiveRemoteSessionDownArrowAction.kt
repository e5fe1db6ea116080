/*
 * Returns a callback that taps virtual key 40 through the engine on each call.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun ActiveRemoteSessionDownArrowAction(engine: TeleionClientEngine): () -> Unit {
    return {
        engine.sendVirtualKeyTap(40)
    }
}

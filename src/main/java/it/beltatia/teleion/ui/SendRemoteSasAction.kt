/*
 * Returns a callback that calls engine.sendRemoteSas() once per call.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun SendRemoteSasAction(engine: TeleionClientEngine): () -> Unit {
    return { engine.sendRemoteSas() }
}

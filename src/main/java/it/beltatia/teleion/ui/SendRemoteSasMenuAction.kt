/*
 * Returns a callback that makes the same engine.sendRemoteSas() call as SendRemoteSasAction.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun SendRemoteSasMenuAction(engine: TeleionClientEngine): () -> Unit {
    return {
        engine.sendRemoteSas()
    }
}

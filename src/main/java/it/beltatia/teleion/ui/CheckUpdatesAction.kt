/*
 * Returns a click action that asks the engine to check for app updates, passing true.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun CheckUpdatesAction(engine: TeleionClientEngine): () -> Unit = {
    engine.checkForAppUpdates(true)
}

/*
 * Returns a callback that asks the engine to connect to this saved contact's id in "files" mode.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.SavedDeskEntry
import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun ContactConnectFilesAction(
    engine: TeleionClientEngine,
    contact: SavedDeskEntry,
): () -> Unit = {
    engine.connectToRemote(contact.id, "files")
}

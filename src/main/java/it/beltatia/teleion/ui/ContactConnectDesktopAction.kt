/*
 * Returns a callback that asks the engine to connect to this saved contact's id in "desktop" mode.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.SavedDeskEntry
import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun ContactConnectDesktopAction(
    engine: TeleionClientEngine,
    contact: SavedDeskEntry,
): () -> Unit = {
    engine.connectToRemote(contact.id, "desktop")
}

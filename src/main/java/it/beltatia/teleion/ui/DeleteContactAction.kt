/*
 * Deletes one saved contact through the engine, identified by its id, when invoked as a click
 * handler.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.SavedDeskEntry
import it.beltatia.teleion.protocol.TeleionClientEngine

internal class DeleteContactAction(
    private val engine: TeleionClientEngine,
    private val contact: SavedDeskEntry,
) : () -> Unit {
    override fun invoke() {
        engine.deleteContact(contact.id)
    }
}

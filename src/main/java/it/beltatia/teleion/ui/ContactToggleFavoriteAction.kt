/*
 * Returns a callback that asks the engine to toggle the favorite flag for this contact's id.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.SavedDeskEntry
import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun ContactToggleFavoriteAction(
    engine: TeleionClientEngine,
    contact: SavedDeskEntry,
): () -> Unit = {
    engine.toggleFavorite(contact.id)
}

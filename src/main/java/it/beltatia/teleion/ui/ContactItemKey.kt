/*
 * Turns a per-entry key function into an index-based key lookup over a fixed list of saved desks.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.SavedDeskEntry

internal class ContactItemKey(
    private val key: (SavedDeskEntry) -> Any,
    private val items: List<SavedDeskEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

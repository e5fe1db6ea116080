/*
 * Adapts a per-entry content-type function into an index-based lookup over a fixed list of saved
 * desks.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.SavedDeskEntry

internal class ContactItemContentType(
    private val contentType: (SavedDeskEntry) -> Any?,
    private val items: List<SavedDeskEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

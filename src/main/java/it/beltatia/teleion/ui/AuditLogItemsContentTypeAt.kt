/*
 * Adapts a per-entry content-type function to an index-based lookup over a fixed entry list.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.AndroidSessionAuditEntry

internal class AuditLogItemsContentTypeAt(
    private val contentType: (AndroidSessionAuditEntry) -> Any?,
    private val items: List<AndroidSessionAuditEntry>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}

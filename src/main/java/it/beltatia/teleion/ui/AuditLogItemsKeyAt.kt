/*
 * Adapts a per-entry key function to an index-based lookup over the given entry list.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.AndroidSessionAuditEntry

internal class AuditLogItemsKeyAt(
    private val key: (AndroidSessionAuditEntry) -> Any,
    private val items: List<AndroidSessionAuditEntry>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}

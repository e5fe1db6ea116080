/*
 * A callback that marks an audit entry for note editing by storing it in shared state that the tab
 * reads.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.AndroidSessionAuditEntry

/** Azione modifica nota in AuditLogTabContent. */
internal class AuditLogEditEntryAction(
    private val item: AndroidSessionAuditEntry,
    private val editingEntry: MutableState<AndroidSessionAuditEntry?>,
) : () -> Unit {
    override fun invoke() {
        // This replaces any entry already being edited.
        editingEntry.value = item
    }
}

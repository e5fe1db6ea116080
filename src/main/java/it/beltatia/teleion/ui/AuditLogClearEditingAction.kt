/*
 * Returns a callback that closes the audit note editor by setting the shared editing entry back to
 * null.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.AndroidSessionAuditEntry

internal fun AuditLogClearEditingAction(
    editingEntry: MutableState<AndroidSessionAuditEntry?>,
): () -> Unit = {
    editingEntry.value = null
}

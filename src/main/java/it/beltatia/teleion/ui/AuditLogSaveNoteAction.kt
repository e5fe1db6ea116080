/*
 * Returns a callback that sends the current note draft to the engine under the entry's audit id.
 * It then clears the editing state so the editor closes.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.AndroidSessionAuditEntry
import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun AuditLogSaveNoteAction(
    engine: TeleionClientEngine,
    entry: AndroidSessionAuditEntry,
    noteDraft: MutableState<String>,
    editingEntry: MutableState<AndroidSessionAuditEntry?>,
): () -> Unit = {
    engine.updateAuditNotes(entry.auditId, noteDraft.value)
    editingEntry.value = null
}

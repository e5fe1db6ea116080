/*
 * Returns a callback that copies each new text value into the note draft.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal fun AuditLogNoteDraftChange(
    noteDraft: MutableState<String>,
): (String) -> Unit = {
    noteDraft.value = it
}

/*
 * Lists the session audit entries from the UI state and lets the user attach a note to one of
 * them. A remembered editingEntry holds the entry whose note is open. It is handed to each item's
 * content, and while it is non-null the note dialog is composed after the list. Saving goes
 * through AuditLogSaveNoteAction, which receives the engine, the entry, the draft and
 * editingEntry. Both dismissing and Annulla go through AuditLogClearEditingAction. CSV export is
 * handed to AuditLogExportCsvAction together with the onShareCsvFile callback.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.beltatia.teleion.protocol.AndroidSessionAuditEntry
import it.beltatia.teleion.protocol.AndroidUiState
import it.beltatia.teleion.protocol.TeleionClientEngine

import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Audit log tab: title row with CSV export, then one card per session. Tapping a card opens the
 * note dialog for that entry.
 */
@Composable
internal fun AuditLogTabContent(
    state: AndroidUiState,
    engine: TeleionClientEngine,
    onShareCsvFile: (File) -> Unit,
) {
    // Null means no dialog is open. The value survives recomposition but is lost when the tab
    // leaves composition.
    val editingEntry = remember { mutableStateOf<AndroidSessionAuditEntry?>(null) }
    // Uses day/month/year with 24-hour time. The zone is captured when the formatter is first
    // remembered, so a device zone change while the tab is shown is not picked up.
    val dateFmt = remember { DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault()) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AuditLogTitleIcon()
            // The 8dp gap separates the icon from the title, which takes the remaining width
            // through weight(1f) and pushes the export button to the end.
            Spacer(Modifier.width(8.dp))
            Text(
                "Interventi",
                modifier = Modifier.weight(1f),
                color = TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            // Export stays available even when the list is empty; the action receives the engine
            // and onShareCsvFile.
            Button(
                onClick = AuditLogExportCsvAction(engine, onShareCsvFile),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("Esporta CSV", fontWeight = FontWeight.SemiBold)
            }
        }

        val items = state.auditEntries
        // An empty list shows a single line of text in place of the LazyColumn.
        if (items.isEmpty()) {
            Text("Nessun intervento registrato.", color = TextMuted, fontSize = 13.sp)
        } else {
            // weight(1f) gives the list the height left under the title row, so it scrolls inside
            // the column instead of pushing the layout off screen.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys come from AuditLogItemsKeyAt over the entries, so each row keeps its state
                // when entries are inserted or reordered. LazyColumn requires those keys to be
                // unique.
                items(
                    count = items.size,
                    key = AuditLogItemsKeyAt(AuditLogEntryIdSelector, items),
                    contentType = AuditLogItemsContentTypeAt(AuditLogItemsNullKey, items),
                ) { i ->
                    AuditLogItemContent(items, i, dateFmt, editingEntry)
                }
            }
        }
    }

    // Copying the value into a local allows a smart cast, so entry is non-null inside every dialog
    // lambda below.
    val entry = editingEntry.value
    if (entry != null) {
        // Keyed on the entry's id, so the draft always starts from this entry's own note and text
        // typed for one entry is never saved onto another.
        val noteDraft = remember(entry.auditId) { mutableStateOf(entry.notes) }
        AlertDialog(
            onDismissRequest = AuditLogClearEditingAction(editingEntry),
            containerColor = SurfaceCard,
            title = {
                Text("Nota intervento", color = TextPrimary, fontWeight = FontWeight.Bold)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Identifies which session the note belongs to, since the dialog title is the
                    // same for every entry.
                    Text(
                        "${entry.remoteDisplayName} · ${entry.remoteFormattedId}",
                        color = TextMuted,
                        fontSize = 12.5.sp,
                    )
                    // Typing only changes the draft; nothing reaches the engine until Salva.
                    OutlinedTextField(
                        value = noteDraft.value,
                        onValueChange = AuditLogNoteDraftChange(noteDraft),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("auditNoteField"),
                        minLines = 3,
                        maxLines = 6,
                    )
                }
            },
            confirmButton = {
                Button(onClick = AuditLogSaveNoteAction(engine, entry, noteDraft, editingEntry)) {
                    Text("Salva")
                }
            },
            dismissButton = {
                TextButton(onClick = AuditLogClearEditingAction(editingEntry)) {
                    AnnullaTextButtonLabel()(this)
                }
            },
        )
    }
}

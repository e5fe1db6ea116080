/*
 * Draws one audit log row as a clickable card inside a lazy list, showing the entry's formatted
 * start time and its duration. Tapping the card stores the entry in the shared editing state. The
 * note-editing callbacks in this package read that state and set it back to null to close the
 * editor.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.beltatia.teleion.protocol.AndroidSessionAuditEntry
import java.time.Instant
import java.time.format.DateTimeFormatter

@Composable
internal fun LazyItemScope.AuditLogItemContent(
    items: List<AndroidSessionAuditEntry>,
    index: Int,
    dateFmt: DateTimeFormatter,
    editingEntry: MutableState<AndroidSessionAuditEntry?>,
) {
    val entry = items[index]
    // The formatted date is cached and keyed only on the start timestamp. It is recomputed when
    // the entry's start time changes, but not when only dateFmt changes.
    val date = remember(entry.startedAtUnixMs) {
        dateFmt.format(Instant.ofEpochMilli(entry.startedAtUnixMs))
    }
    // Durations of a minute or more are split into minutes and seconds. For example, 125 seconds
    // gives "2m 5s" and 59 seconds gives "59s".
    val duration = if (entry.durationSeconds >= 60) {
        "${entry.durationSeconds / 60}m ${entry.durationSeconds % 60}s"
    } else {
        "${entry.durationSeconds}s"
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, BorderSubtle, RoundedCornerShape(10.dp))
            .clickable { editingEntry.value = entry },
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceCard),
    ) {
        // AuditLogEntryCard returns a function, which is invoked immediately here to draw the card
        // body.
        AuditLogEntryCard(date, entry, duration)()
    }
}

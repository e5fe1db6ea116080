/*
 * Draws the body of one audit log card as a column of three rows: a header with the direction
 * arrow, remote name and duration badge, then a monospace metadata line, then a note line. The
 * caller passes in the start and duration labels already formatted. The other texts come from the
 * entry's fields, apart from the fixed prompt shown when there is no note. The class keeps no
 * state of its own, so it shows whatever values it was built with.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.beltatia.teleion.protocol.AndroidSessionAuditEntry

/** Contenuto card voce storico audit in AuditLogTabContent. */
internal class AuditLogEntryCard(
    private val startLabel: String,
    private val item: AndroidSessionAuditEntry,
    private val durLabel: String,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the exact direction "outgoing" gets the ↗ arrow; any other value, empty
                // included, shows as incoming ↙. Weight 1 with single-line ellipsis lets a long
                // name shrink so the duration badge keeps its full width.
                Text(
                    text = (if (item.direction == "outgoing") "↗ " else "↙ ") + item.remoteDisplayName,
                    modifier = Modifier.weight(1f),
                    color = TextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The badge has no weight, so the Row measures it first and the name takes
                // whatever width is left.
                Surface(shape = RoundedCornerShape(6.dp), color = JitNavy) {
                    Text(
                        text = durLabel,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = JitOrange,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
            // Joins the start label, formatted remote id and folder with middle dots; empty fields
            // still leave their separators, e.g. "10:00 · ID:  · ".
            Text(
                text = "$startLabel · ID: ${item.remoteFormattedId} · ${item.folder}",
                color = TextMuted,
                fontSize = 11.5.sp,
                fontFamily = FontFamily.Monospace,
            )
            // A note of only whitespace counts as missing, so the muted prompt is shown in place
            // of green note text.
            Text(
                text = if (item.notes.isNotBlank()) {
                    "Nota: ${item.notes}"
                } else {
                    "Tocca per aggiungere nota intervento…"
                },
                color = if (item.notes.isNotBlank()) OnlineGreen else TextMuted,
                fontSize = 12.sp,
            )
        }
    }
}

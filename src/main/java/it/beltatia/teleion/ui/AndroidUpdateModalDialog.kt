/*
 * Shows the update status from the UI state as a modal dialog, rebuilding its body and buttons
 * from upd's fields on each recomposition. The dialog keeps no state of its own. Its buttons hand
 * work to the engine or to the onInstallVerifiedApk and onDismiss callbacks supplied by the
 * caller. Whether a download is running is read once from the state string. That single flag
 * drives both the progress bar and the primary button, so the two are never shown together.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.beltatia.teleion.protocol.AndroidUiState
import it.beltatia.teleion.protocol.TeleionClientEngine

/**
 * Update dialog: versions, status, release notes and download progress. The primary button is
 * hidden while a download runs.
 */
@Composable
internal fun AndroidUpdateModalDialog(
    state: AndroidUiState,
    engine: TeleionClientEngine,
    onInstallVerifiedApk: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val upd = state.updateStatus
    // This is an exact string match, so any other state value, including one that differs only in
    // letter case, counts as not downloading.
    val downloading = upd.state == "downloading"
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = SurfaceCard,
        title = {
            Text("Aggiornamento Teleion", color = TextPrimary, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The current version is always shown and gets a "v" prefix, so the stored value
                // is expected without one.
                Text("Versione attuale: v${upd.currentVersion}", color = TextPrimary, fontSize = 13.sp)
                val latest = upd.latestVersion
                // While latestVersion is null the line is left out, instead of being printed by
                // the template as "vnull".
                if (latest != null) {
                    Text("Ultima versione: v$latest", color = TextPrimary, fontSize = 13.sp)
                }
                Text(upd.statusMessage, color = TextMuted, fontSize = 12.5.sp)
                val notes = upd.releaseNotes
                // isNullOrBlank skips both a missing value and one made only of whitespace, so the
                // heading never appears above empty notes.
                if (!notes.isNullOrBlank()) {
                    Text("Note di rilascio", color = TextPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                    Text(notes, color = TextMuted, fontSize = 12.sp)
                }
                if (downloading) {
                    // Progress is computed from upd on every recomposition, and the bar is
                    // composed only while downloading is true.
                    LinearProgressIndicator(
                        progress = AndroidUpdateDownloadProgress(upd),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(5.dp),
                        color = JitOrange,
                        trackColor = Color.White.copy(alpha = 0.14f),
                    )
                }
            }
        },
        confirmButton = {
            Row {
                // Verifica is always shown, even during a download, and hands only the engine to
                // CheckUpdatesAction.
                TextButton(onClick = CheckUpdatesAction(engine)) {
                    Text("Verifica", color = TextMuted)
                }
                // The primary button needs either updateAvailable or the state "ready_to_install",
                // and never appears while downloading. For example, updateAvailable = true with
                // state "downloading" leaves only Verifica visible.
                if ((upd.updateAvailable || upd.state == "ready_to_install") && !downloading) {
                    Button(onClick = InstallOrDownloadUpdate(upd, onInstallVerifiedApk, onDismiss, engine)) {
                        // The label is built from upd and invoked in place inside the button
                        // content, so it follows the same state as the button.
                        AndroidUpdateModalDialogButtonLabel(upd)()
                    }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Chiudi", color = TextMuted)
            }
        },
    )
}

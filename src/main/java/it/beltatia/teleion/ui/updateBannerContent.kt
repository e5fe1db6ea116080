/*
 * Draws an update banner from an AndroidUpdateSnapshot, picking its message, action button and
 * progress bar from the snapshot's state string. The "downloading" state shows a percentage
 * message and a progress bar with no controls. The "ready_to_install" state offers an install
 * button that hands the verified APK path to the caller's callback. Any other state offers a
 * download button that asks the engine to start the download. The function keeps no state of its
 * own and redraws entirely from the snapshot it is given.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.beltatia.teleion.protocol.TeleionClientEngine
import it.beltatia.teleion.update.AndroidUpdateSnapshot

/**
 * Banner aggiornamento Teleion: stato dell'aggiornamento, pulsante d'azione,
 * chiusura del banner e barra di avanzamento durante il download.
 */
@Composable
fun updateBannerContent(
    snapshot: AndroidUpdateSnapshot,
    updateBannerDismissed: MutableState<Boolean>,
    onInstallVerifiedApk: (String) -> Unit,
    engine: TeleionClientEngine,
    ) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Weight 1f gives the icon and message all the width left after the button and close
            // icon, so a long message wraps within two lines instead of pushing the controls off
            // the row.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.Download,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = JitOrange,
                )
                Spacer(Modifier.width(8.dp))
                // States are compared as exact strings, so any value other than the two named
                // ones, including an unexpected one, falls back to the "available" message. With
                // latestVersion 2.3 and downloadPercent 40 during a download, the text reads
                // "Download Teleion v2.3 (40%)…".
                Text(
                    text = when (snapshot.state) {
                        "downloading" ->
                            "Download Teleion v${snapshot.latestVersion} (${snapshot.downloadPercent}%)\u2026"
                        "ready_to_install" ->
                            "Teleion v${snapshot.latestVersion} verificato SHA-256 e pronto."
                        else ->
                            "Disponibile aggiornamento Teleion v${snapshot.latestVersion}"
                    },
                    color = TextPrimary,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Both the action button and the close icon are left out while downloading, so the
            // banner cannot be dismissed and a second download cannot be requested until the state
            // changes.
            if (snapshot.state != "downloading") {
                Button(
                    onClick = {
                        if (snapshot.state == "ready_to_install") {
                            // If verifiedApkPath is null here, the click does nothing, because
                            // the path reaches the callback only when present.
                            snapshot.verifiedApkPath?.let(onInstallVerifiedApk)
                        } else {
                            // Reached for every state that is neither downloading nor
                            // ready_to_install.
                            engine.requestAndroidUpdateDownload()
                        }
                    },
                    modifier = Modifier.height(30.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = JitOrange,
                        contentColor = Color(0xFF111318),
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                ) {
                    Text(
                        if (snapshot.state == "ready_to_install") "Installa" else "Scarica",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // This only writes true into the caller-owned flag; this function never reads it
                // or sets it back to false.
                IconButton(
                    onClick = { updateBannerDismissed.value = true },
                    modifier = Modifier.size(28.dp),
                ) {
                    Icon(Icons.Default.Close, contentDescription = null, tint = TextPrimary)
                }
            }
        }
        // Barra di avanzamento visibile solo durante il download
        if (snapshot.state == "downloading") {
            // The lambda divides the percent by 100, so 40 fills 0.4 of the bar's width.
            LinearProgressIndicator(
                progress = { snapshot.downloadPercent / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(5.dp),
                color = JitOrange,
                trackColor = Color.White.copy(alpha = 0.14f),
            )
        }
    }
}

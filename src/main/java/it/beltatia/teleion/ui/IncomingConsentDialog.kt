/*
 * Shows who is asking to connect, with their fingerprint and the requested mode, and lets the host
 * set three permissions before answering. The switch states are held here. They go both to the
 * rows that display them and to the accept action, which is combined with the request through
 * ApproveIncomingHost. Refusal goes through the engine.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.beltatia.teleion.protocol.IncomingConsentItem
import it.beltatia.teleion.protocol.SessionPermissionsModel
import it.beltatia.teleion.protocol.TeleionClientEngine

/**
 * Consent prompt for an incoming viewer. The three switches start allowed and are copied into the
 * permissions only when Accetta is pressed; the dialog closes only through its buttons.
 */
@Composable
internal fun IncomingConsentDialog(
    incoming: IncomingConsentItem,
    onApproveIncomingHost: (SessionPermissionsModel, String) -> Unit,
    engine: TeleionClientEngine,
) {
    // Keyed on the request, so choices made for one request do not carry over to the next.
    val allowTouchInput = remember(incoming.requestId) { mutableStateOf(true) }
    val allowClip = remember(incoming.requestId) { mutableStateOf(true) }
    val allowFiles = remember(incoming.requestId) { mutableStateOf(true) }
    // Known modes get an Italian label; any other mode string is shown exactly as received.
    val modeLabel = when (incoming.requestedMode) {
        "desktop" -> "Desktop remoto"
        "files" -> "Trasferimento file"
        else -> incoming.requestedMode
    }
    AlertDialog(
        onDismissRequest = IncomingConsentEmptyAction1,
        containerColor = SurfaceCard,
        title = {
            Text("Richiesta di accesso", color = TextPrimary, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Display name and formatted ID come straight from the request item; the
                // fingerprint below uses the tabular mono style.
                Text(
                    "${incoming.viewerDisplayName} (${incoming.viewerFormattedId}) chiede di controllare questo dispositivo",
                    color = TextPrimary,
                    fontSize = 13.5.sp,
                )
                Text(
                    "Impronta: ${incoming.viewerFingerprint}",
                    color = TextMuted,
                    fontSize = 11.5.sp,
                    style = TabularMonoStyle,
                )
                Text("Modalità richiesta: $modeLabel", color = TextMuted, fontSize = 12.5.sp)
                // Each row reads its holder for display and is given its own toggle object bound
                // to that same holder, so a switch changes only its own permission.
                ConsentSwitchRow("Controllo (mouse e tastiera)", allowTouchInput, IncomingConsentTouchInputToggle(allowTouchInput))
                ConsentSwitchRow("Appunti", allowClip, IncomingConsentClipToggle(allowClip))
                ConsentSwitchRow("File", allowFiles, IncomingConsentFilesToggle(allowFiles))
            }
        },
        confirmButton = {
            Button(
                onClick = IncomingConsentAcceptAction(
                    ApproveIncomingHost(onApproveIncomingHost, incoming),
                    allowTouchInput,
                    allowClip,
                    allowFiles,
                ),
            ) {
                // The accept action receives the three holders rather than their values, so it can
                // read the switches as they stand when Accetta is pressed.
                Text("Accetta", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = DeclineIncoming(engine)) {
                // The refusal action is built from the engine alone; neither the request item nor
                // the switch holders are passed to it.
                Text("Rifiuta", color = DangerRed)
            }
        },
    )
}

/** One permission: label on the left, switch on the right. */
@Composable
private fun ConsentSwitchRow(
    label: String,
    checked: MutableState<Boolean>,
    onCheckedChange: (Boolean) -> Unit,
) {
    // weight(1f) lets the label take all free width and wrap, which keeps every switch aligned at
    // the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = TextPrimary, fontSize = 13.sp)
        // The switch only displays checked.value. Changes go through onCheckedChange, which has to
        // update that holder, or the switch stays where it is.
        Switch(checked = checked.value, onCheckedChange = onCheckedChange)
    }
}

package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.beltatia.teleion.protocol.TeleionClientEngine

/**
 * Wake-on-LAN dialog. The generic one (Home) asks for the device ID too; for a contact the ID is
 * fixed and [contactLine] names it instead.
 */
@Composable
internal fun WakeOnLanDialog(
    engine: TeleionClientEngine,
    targetId: MutableState<String>,
    mac: MutableState<String>,
    broadcastIp: MutableState<String>,
    contactLine: String?,
    onClose: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = SurfaceCard,
        title = WakeOnLanTitleText(),
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (contactLine != null) {
                    Text(contactLine, color = TextMuted, fontSize = 12.5.sp)
                } else {
                    OutlinedTextField(
                        value = targetId.value,
                        onValueChange = TargetIdChangeHandler(targetId),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("ID dispositivo") },
                        singleLine = true,
                    )
                }
                OutlinedTextField(
                    value = mac.value,
                    onValueChange = MacChangeHandler(mac),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Indirizzo MAC") },
                    placeholder = { Text("AA:BB:CC:DD:EE:FF", style = TabularMonoStyle) },
                    textStyle = TabularMonoStyle,
                    singleLine = true,
                )
                OutlinedTextField(
                    value = broadcastIp.value,
                    onValueChange = BroadcastIpChangeHandler(broadcastIp),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("IP di broadcast") },
                    textStyle = TabularMonoStyle,
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = WakeOnLanSendAction(
                    { id, m, ip ->
                        engine.sendWakeOnLan(id, m, ip)
                        onClose()
                    },
                    targetId,
                    mac,
                    broadcastIp,
                ),
                content = InviaMagicPacketButtonLabel(),
            )
        },
        dismissButton = {
            TextButton(onClick = onClose, content = AnnullaTextButtonLabel())
        },
    )
}

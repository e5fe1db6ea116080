/*
 * Builds the home tab from the engine's UI state and passes user actions back to the engine. It
 * shows the device's own ID card, a connect form, a list of recent devices and a Wake-on-LAN
 * dialog. The connect form's target and optional password feed two buttons: Connetti and the
 * file-connect action. Tapping a recent device refills the target field. The form and Wake-on-LAN
 * values live in state holders created here. The action objects receive those holders, not their
 * values, so the file-connect action, for one, reads what is typed at the moment it is pressed.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.beltatia.teleion.crypto.TeleionDeviceIdentity
import it.beltatia.teleion.protocol.AndroidUiState
import it.beltatia.teleion.protocol.TeleionClientEngine
import java.util.Locale

/**
 * Home tab: own ID card, connect card, recent devices, and the generic Wake-on-LAN dialog.
 */
@Composable
internal fun HomeTabContent(
    state: AndroidUiState,
    engine: TeleionClientEngine,
    onCopyText: (String, String) -> Unit,
) {
    // rememberSaveable keeps the typed target across activity recreation. Every other holder here
    // uses plain remember, so passwords, toggles and the Wake-on-LAN fields reset when the screen
    // is recreated and are never written to saved instance state.
    val remoteTarget = rememberSaveable { mutableStateOf("") }
    val unattendedPwd = remember { mutableStateOf("") }
    val rememberPwd = remember { mutableStateOf(false) }
    val showPwd = remember { mutableStateOf(false) }
    // revealHomePwd switches the password field between masked and plain text, while showPwd
    // decides whether the field is shown at all.
    val revealHomePwd = remember { mutableStateOf(false) }
    // The three Wake-on-LAN field holders below belong to this composable, not to the dialog, so
    // values entered there are still present when the dialog is opened again.
    val showGenericWol = remember { mutableStateOf(false) }
    val targetId = remember { mutableStateOf("") }
    val mac = remember { mutableStateOf("") }
    val broadcastIp = remember { mutableStateOf("255.255.255.255") }

    // Saved passwords are keyed by the normalized target, lowercased with Locale.ROOT.
    val typedHasSaved = TeleionDeviceIdentity.normalizeTarget(remoteTarget.value)
        .lowercase(Locale.ROOT) in state.savedPasswordTargets

    // The whole tab scrolls as one column, so a long recents list lengthens the page instead of
    // getting its own scroll area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Own ID card.
        BorderedSurfaceCard {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("IL TUO ID", color = TextMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the ID all the width left after the copy button, which
                    // keeps the button at the right edge.
                    Text(
                        text = state.ownFormattedId,
                        modifier = Modifier.weight(1f),
                        color = TextPrimary,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.ExtraBold,
                        style = TabularMonoStyle,
                    )
                    IconButton(onClick = CopyOwnIdAction(onCopyText, state)) {
                        Icon(Icons.Default.ContentCopy, contentDescription = "Copia ID", tint = JitOrange)
                    }
                }
                // The alias line is left out entirely when the alias is empty or only whitespace.
                if (state.ownAlias.isNotBlank()) {
                    Text("Alias: ${state.ownAlias}", color = TextPrimary, fontSize = 13.sp)
                }
                // Long fingerprints are cut to two lines and end with an ellipsis.
                Text(
                    text = state.ownFingerprint,
                    color = TextMuted,
                    fontSize = 10.5.sp,
                    style = TabularMonoStyle,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Connect card.
        BorderedSurfaceCard {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Connetti a un dispositivo", color = TextPrimary, fontWeight = FontWeight.Bold)
                // Receives the target holder, the flag saying whether the typed target already has
                // a saved password, and the showPwd holder that opens the fields below.
                RemoteTargetField(remoteTarget, typedHasSaved, showPwd)
                // The password field and the remember option appear only once the user opens them
                // from the target field.
                if (showPwd.value) {
                    // Masking follows revealHomePwd. PasswordVisualTransformation changes only
                    // what is drawn; the holder keeps the plain text.
                    OutlinedTextField(
                        value = unattendedPwd.value,
                        onValueChange = onUnattendedPwdChange(unattendedPwd),
                        modifier = Modifier.fillMaxWidth(),
                        label = RemotePasswordHintText(),
                        trailingIcon = { RevealPasswordButton(revealHomePwd) },
                        visualTransformation = if (revealHomePwd.value) VisualTransformation.None else PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox and the label text beside it are both wired to the same
                        // rememberPwd holder, so either one changes the choice.
                        Checkbox(
                            checked = rememberPwd.value,
                            onCheckedChange = onRememberPwdChange(rememberPwd),
                        )
                        Text(
                            "Ricorda password",
                            modifier = Modifier.clickable(onClick = toggleRememberPwd(rememberPwd)),
                            color = TextPrimary,
                            fontSize = 13.sp,
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Connetti and the Files button get the same target, password and remember
                    // holders, so one filled form serves both buttons.
                    Button(
                        onClick = connectOnClick(engine, remoteTarget, unattendedPwd, rememberPwd),
                        modifier = Modifier.weight(1f),
                        content = ConnettiButtonLabel(),
                    )
                    // This button has no weight, so it takes only its content's width and Connetti
                    // fills the rest of the row.
                    OutlinedButton(
                        onClick = HomeTabContentConnectFilesAction(engine, remoteTarget, unattendedPwd, rememberPwd),
                        border = BorderStroke(1.dp, BorderSubtle),
                        content = FileOutlinedButtonContent(),
                    )
                }
                // The button only raises showGenericWol; the dialog itself is composed after the
                // column, at the end of this function.
                TextButton(
                    onClick = ShowGenericWolAction(showGenericWol),
                    content = WakeOnLanButtonContent,
                )
            }
        }

        // Recent devices; a tap only fills the target field.
        if (state.recents.isNotEmpty()) {
            Text("Recenti", color = TextMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            BorderedSurfaceCard {
                // Online state is looked up with the lowercased ID. A device absent from
                // peerOnlineMap counts as offline, because null == true is false.
                state.recents.forEach { desk ->
                    val online = state.peerOnlineMap[desk.id.lowercase(Locale.ROOT)] == true
                    // The tap stores desk.id, the raw ID, not the formattedId shown on the row's
                    // second line.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { remoteTarget.value = desk.id }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // An 8dp status dot: OnlineGreen when the peer is online, TextMuted
                        // otherwise.
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(if (online) OnlineGreen else TextMuted, CircleShape),
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = desk.displayName,
                                color = TextPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                text = desk.formattedId,
                                color = TextMuted,
                                fontSize = 12.sp,
                                style = TabularMonoStyle,
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed outside the scrolling column, and only while showGenericWol is set.
    // The trailing lambda passed to it clears that flag.
    if (showGenericWol.value) {
        // null is passed in the fifth position. The target, MAC and broadcast holders come from
        // this tab, so their contents outlive the dialog.
        WakeOnLanDialog(engine, targetId, mac, broadcastIp, null) { showGenericWol.value = false }
    }
}

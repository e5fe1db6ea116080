/*
 * Renders a vertically scrolling column of four bordered cards: profile fields with a relay URL
 * and quality picker, an unattended-access switch with a password, the accessibility service
 * status and the app update status. Editable values live in local Compose state, seeded from
 * AndroidUiState and refreshed whenever the matching engine value changes. Field edits go through
 * small handler factories that receive the state holders. The buttons pass those holders, the
 * engine and the update status to action factories, so the clicked action works from whatever the
 * fields hold at that moment.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.beltatia.teleion.protocol.AndroidUiState
import it.beltatia.teleion.protocol.TeleionClientEngine

// Quality keys stored by QualityOption, with the labels shown in the menu.
private val qualityOptions = listOf(
    "fast" to "Veloce",
    "balanced" to "Bilanciata",
    "best" to "Alta",
    "ultra" to "Ultra",
)

/**
 * Settings tab: profile and relay, unattended access, accessibility service and app updates.
 */
@Composable
internal fun SettingsTabContent(
    state: AndroidUiState,
    engine: TeleionClientEngine,
    onInstallVerifiedApk: (String) -> Unit,
    isAccessibilityEnabled: Boolean,
    onOpenAccessibilitySettings: () -> Unit,
) {
    // Keyed on the engine values, so a saved change from the engine refreshes the fields.
    val alias = remember(state.ownAlias) { mutableStateOf(state.ownAlias) }
    val displayName = remember(state.ownDisplayName) { mutableStateOf(state.ownDisplayName) }
    val relayUrl = remember(state.relayUrl) { mutableStateOf(state.relayUrl) }
    val quality = remember(state.defaultQuality) { mutableStateOf(state.defaultQuality) }
    // Not keyed, so the dropdown's open flag survives engine updates and starts closed each time
    // the screen enters composition.
    val qualityMenu = remember { mutableStateOf(false) }
    val unattEnabled = remember(state.unattendedEnabled) { mutableStateOf(state.unattendedEnabled) }
    // Never seeded from engine state. It starts empty, keeps typed text across recompositions and
    // is cleared only when the composable leaves composition.
    val unattPwd = remember { mutableStateOf("") }
    // Read fresh on every recomposition, so the update card follows each new status the engine
    // publishes.
    val upd = state.updateStatus

    // Scroll is applied before padding, so the 14/12 dp padding sits inside the scrolled content
    // and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // (a) Profile and relay.
        SettingsCard {
            Text("Profilo e relay", color = TextPrimary, fontWeight = FontWeight.Bold)
            // The field shows alias.value, so the text changes only if the function returned by
            // AliasChanged writes the new value back into that holder.
            OutlinedTextField(
                value = alias.value,
                onValueChange = AliasChanged(alias),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Alias") },
                singleLine = true,
            )
            OutlinedTextField(
                value = displayName.value,
                onValueChange = DisplayNameChanged(displayName),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nome visualizzato") },
                singleLine = true,
            )
            OutlinedTextField(
                value = relayUrl.value,
                onValueChange = RelayUrlChanged(relayUrl),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("URL relay") },
                singleLine = true,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The Box anchors the DropdownMenu to the quality button, so the menu opens next
                // to it.
                Box {
                    OutlinedButton(
                        onClick = { qualityMenu.value = true },
                        border = BorderStroke(1.dp, BorderSubtle),
                    ) {
                        // Falls back to the raw key when it is not in qualityOptions. For example,
                        // "balanced" shows "Bilanciata", while an unknown "custom" shows "custom".
                        val label = qualityOptions.firstOrNull { it.first == quality.value }?.second ?: quality.value
                        Text("Qualità: $label", color = TextPrimary, fontSize = 13.sp)
                        Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = TextMuted)
                    }
                    DropdownMenu(
                        expanded = qualityMenu.value,
                        onDismissRequest = { qualityMenu.value = false },
                    ) {
                        // Each item calls the function returned by QualityOption for its key and
                        // then closes the menu. Without the second step, the menu would stay open
                        // after a choice.
                        qualityOptions.forEach { (key, label) ->
                            DropdownMenuItem(
                                text = QualityOptionLabel(label),
                                onClick = {
                                    QualityOption(key, quality)()
                                    qualityMenu.value = false
                                },
                            )
                        }
                    }
                }
                // Receives only the relay URL holder, so any reset affects just that field until
                // the settings are saved.
                TextButton(onClick = ResetRelayUrl(relayUrl)) {
                    Text("Ripristina", color = TextMuted)
                }
            }
            // Gets the holders rather than their current strings, so the handler reads the values
            // as they are at click time, including edits not yet sent to the engine.
            Button(
                onClick = SaveSettings(engine, alias, displayName, relayUrl, quality),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Salva impostazioni", fontWeight = FontWeight.Bold)
            }
        }

        // (b) Unattended access.
        SettingsCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Accesso non presidiato",
                    modifier = Modifier.weight(1f),
                    color = TextPrimary,
                    fontWeight = FontWeight.Bold,
                )
                // The switch shows only the local holder. Flipping it changes nothing in the
                // engine until Applica is pressed.
                Switch(
                    checked = unattEnabled.value,
                    onCheckedChange = UnattendedEnabledChanged(unattEnabled),
                )
            }
            OutlinedTextField(
                value = unattPwd.value,
                onValueChange = UnattendedPasswordChanged(unattPwd),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Password accesso non presidiato") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            // The switch state and the password are sent together through this action. Toggling
            // the switch alone does not apply it.
            Button(onClick = SettingsTabUnattendedApply(engine, unattEnabled, unattPwd)) {
                Text("Applica", fontWeight = FontWeight.Bold)
            }
        }

        // (c) Accessibility service.
        SettingsCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Servizio Accessibilità",
                    modifier = Modifier.weight(1f),
                    color = TextPrimary,
                    fontWeight = FontWeight.Bold,
                )
                // The pill tint is the status colour at 15% alpha: green when the service is
                // enabled, muted otherwise.
                Surface(
                    shape = RoundedCornerShape(50),
                    color = (if (isAccessibilityEnabled) OnlineGreen else TextMuted).copy(alpha = 0.15f),
                ) {
                    // AccessibilityStatusText returns a composable lambda, which is invoked here
                    // to draw the label inside the pill.
                    AccessibilityStatusText(isAccessibilityEnabled)()
                }
            }
            Text(
                "Necessario per permettere il controllo remoto di questo dispositivo durante una sessione host.",
                color = TextMuted,
                fontSize = 12.5.sp,
            )
            // The button label comes from a lambda chosen by the enabled flag, while the click
            // always opens the system settings callback.
            OutlinedButton(
                onClick = onOpenAccessibilitySettings,
                border = BorderStroke(1.dp, BorderSubtle),
                content = AccessibilityButtonLabel(isAccessibilityEnabled),
            )
        }

        // (d) Updates.
        SettingsCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Aggiornamenti",
                    color = TextPrimary,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(8.dp))
                Surface(
                    shape = RoundedCornerShape(50),
                    color = if (upd.updateAvailable) JitOrange else JitNavy,
                ) {
                    UpdateVersionText(upd)()
                }
                // The weighted spacer takes the leftover width, pushing the refresh button to the
                // card's end.
                Spacer(Modifier.weight(1f))
                IconButton(onClick = CheckUpdatesAction(engine)) {
                    RefreshIcon()()
                }
            }
            Text(upd.statusMessage, color = TextMuted, fontSize = 12.5.sp)
            // The progress bar appears only for the exact state string "downloading". Any other
            // spelling or state hides it.
            if (upd.state == "downloading") {
                LinearProgressIndicator(
                    progress = DownloadProgress(upd),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(5.dp),
                    color = JitOrange,
                    trackColor = Color.White.copy(alpha = 0.14f),
                )
            }
            // Shown when an update is available, or once the state reads "ready_to_install", even
            // if updateAvailable is false.
            if (upd.updateAvailable || upd.state == "ready_to_install") {
                Button(onClick = InstallUpdateAction(upd, onInstallVerifiedApk, engine)) {
                    // The label lambda is called with the Button's RowScope receiver, so it can
                    // use row-only modifiers.
                    InstallUpdateButtonLabel(upd)(this)
                }
            }
        }
    }
}

/** Bordered card with the column padding and spacing shared by the settings sections. */
@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    BorderedSurfaceCard {
        // Content runs inside this Column, so every section gets 16 dp padding and 10 dp gaps
        // between its children.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            content()
        }
    }
}

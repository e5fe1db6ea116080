/*
 * Manages the saved desks: a form to add or update one, the sorted list of desks, and three
 * dialogs. ContactsTabContent remembers seven states. Four hold the form's field texts and are
 * passed to ContactsAddAction. Two are nullable contacts that choose the target of the password
 * and Wake-on-LAN dialogs, and one is a flag for the Team Vault dialog. Rows receive the two
 * contact states, and a non-null value composes the matching dialog, which resets its own state to
 * close. Contacts and vault settings change only through engine calls; the dialogs hold drafts
 * until a button passes them on.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.beltatia.teleion.protocol.AndroidUiState
import it.beltatia.teleion.protocol.SavedDeskEntry
import it.beltatia.teleion.protocol.TeleionClientEngine

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Contacts tab: header with the Team Vault buttons, the add/update form, then the saved desks
 * (favourites first). The password, Wake-on-LAN and Team Vault dialogs are driven by state held
 * here.
 */
@Composable
internal fun ContactsTabContent(state: AndroidUiState, engine: TeleionClientEngine) {
    // The form drafts live here rather than in the engine, so they survive recomposition but are
    // lost when the tab leaves composition.
    val newId = remember { mutableStateOf("") }
    val newName = remember { mutableStateOf("") }
    val newMac = remember { mutableStateOf("") }
    val newSavedPwd = remember { mutableStateOf("") }
    // A non-null value composes ContactPasswordDialog for that contact, and setting it back to
    // null closes the dialog.
    val passwordDialogContact = remember { mutableStateOf<SavedDeskEntry?>(null) }
    // Follows the same pattern as passwordDialogContact, but for the Wake-on-LAN dialog.
    val wolContact = remember { mutableStateOf<SavedDeskEntry?>(null) }
    val showTeamVaultDialog = remember { mutableStateOf(false) }

    // Stable sort: favourites move to the top, and both groups keep the engine's order.
    val items = remember(state.contacts, state.favorites) {
        // Sorting descending on a Boolean puts true first, because true > false. For example,
        // contacts [A, B, C] with favourites {C} give [C, A, B]. The sort reruns only when
        // contacts or favorites change.
        state.contacts.sortedByDescending { it.id in state.favorites }
    }
    // Header and form scroll with the list, so the form stays reachable on short screens.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each fixed item has its own contentType, so LazyColumn reuses a composition only for an
        // item of the same kind.
        item(contentType = "header") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Contatti",
                    modifier = Modifier.weight(1f),
                    color = TextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Unlike the sync icon below, the Team Vault button is shown whether or not a
                // vault is enabled.
                TextButton(onClick = ContactsShowTeamVaultDialogAction(showTeamVaultDialog)) {
                    Text("Team Vault", color = JitOrange, fontWeight = FontWeight.SemiBold)
                }
                // Manual sync only makes sense once a vault is configured.
                if (state.teamVault.enabled) {
                    IconButton(onClick = ContactsSyncTeamVaultAction(engine)) {
                        Icon(Icons.Default.Sync, contentDescription = "Sincronizza Team Vault", tint = TextMuted)
                    }
                }
            }
        }

        item(contentType = "form") {
            BorderedSurfaceCard {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The ID and MAC fields use TabularMonoStyle, so their characters keep a fixed
                    // width while typed.
                    OutlinedTextField(
                        value = newId.value,
                        onValueChange = ContactsNewIdChange(newId),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("ID dispositivo") },
                        textStyle = TabularMonoStyle,
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = newName.value,
                        onValueChange = ContactsNewNameChange(newName),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nome") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = newMac.value,
                        onValueChange = ContactsNewMacChange(newMac),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Indirizzo MAC (opzionale)") },
                        textStyle = TabularMonoStyle,
                        singleLine = true,
                    )
                    // This field is always masked and has no show toggle, unlike the one in the
                    // password dialog.
                    OutlinedTextField(
                        value = newSavedPwd.value,
                        onValueChange = ContactsNewSavedPwdChange(newSavedPwd),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Password salvata (opzionale)") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    // The four state objects are passed, not their values, so the action can read
                    // the current text at click time.
                    Button(
                        onClick = ContactsAddAction(engine, newId, newName, newMac, newSavedPwd),
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                    ) {
                        Text("Aggiungi / Aggiorna", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // With no contacts, a single card replaces the list, while the header and form stay in
        // place.
        if (items.isEmpty()) {
            item(contentType = "empty") {
                BorderedSurfaceCard {
                    CardDescriptionText()(this)
                }
            }
        } else {
            // Keys come from ContactItemKey over the sorted list, so toggling a favourite moves a
            // row and its state moves with it.
            items(
                count = items.size,
                key = ContactItemKey(ContactIdSelector, items),
                contentType = ContactItemContentType(ContactsNullKey, items),
            ) { i ->
                ContactRowItem(items, state, engine, passwordDialogContact, wolContact)(this, i)
            }
        }
    }

    // Each dialog is composed after the LazyColumn, and only while its own state is set.
    val pwdContact = passwordDialogContact.value
    if (pwdContact != null) {
        ContactPasswordDialog(pwdContact, engine, passwordDialogContact)
    }
    val wol = wolContact.value
    if (wol != null) {
        ContactWakeOnLanDialog(wol, engine, wolContact)
    }
    // The flag is set by ContactsShowTeamVaultDialogAction and cleared by the dialog's onDismiss.
    if (showTeamVaultDialog.value) {
        TeamVaultDialog(state, engine, showTeamVaultDialog)
    }
}

/**
 * Saves a remote password for one contact; name and MAC are passed unchanged so only the password
 * is updated.
 */
@Composable
private fun ContactPasswordDialog(
    contact: SavedDeskEntry,
    engine: TeleionClientEngine,
    passwordDialogContact: MutableState<SavedDeskEntry?>,
) {
    // Keyed on the contact, so a draft typed for one contact never shows up for another.
    val pwd = remember(contact.id) { mutableStateOf("") }
    // The password starts hidden each time the dialog opens for a contact.
    val showPwd = remember(contact.id) { mutableStateOf(false) }
    // This plain lambda is rebuilt on each recomposition and is used for both the outside tap and
    // Annulla, neither of which reaches the engine.
    val onDismiss = { passwordDialogContact.value = null }
    // Salva sends the draft to addOrUpdateContact even when it is empty, then sets
    // passwordDialogContact to null to close the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = SurfaceCard,
        title = {
            Text("Password per ${contact.displayName}", color = TextPrimary, fontWeight = FontWeight.Bold)
        },
        text = {
            OutlinedTextField(
                value = pwd.value,
                onValueChange = { pwd.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Password") },
                trailingIcon = {
                    IconButton(onClick = TogglePasswordAction(showPwd)) {
                        // The icon shows what a tap will do: VisibilityOff while the password is
                        // visible, Visibility while it is masked.
                        Icon(
                            if (showPwd.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = "Mostra/Nascondi password",
                            tint = TextMuted,
                        )
                    }
                },
                visualTransformation = if (showPwd.value) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true,
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    engine.addOrUpdateContact(contact.id, contact.displayName, contact.macAddress, pwd.value)
                    passwordDialogContact.value = null
                },
            ) {
                Text("Salva")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                AnnullaTextButtonLabel()(this)
            }
        },
    )
}

/**
 * Wake-on-LAN for a contact saved without a MAC: the MAC and broadcast address are typed here and
 * are not stored on the contact.
 */
@Composable
private fun ContactWakeOnLanDialog(
    contact: SavedDeskEntry,
    engine: TeleionClientEngine,
    wolContact: MutableState<SavedDeskEntry?>,
) {
    // targetId starts from the contact's id and mac from its stored macAddress. Both are edited
    // only inside WakeOnLanDialog.
    val targetId = remember(contact.id) { mutableStateOf(contact.id) }
    val mac = remember(contact.id) { mutableStateOf(contact.macAddress) }
    val broadcastIp = remember(contact.id) { mutableStateOf("255.255.255.255") }
    // The subtitle joins displayName and formattedId. The trailing lambda is the dismiss callback,
    // and clearing wolContact removes this dialog from composition.
    WakeOnLanDialog(engine, targetId, mac, broadcastIp, "${contact.displayName} · ${contact.formattedId}") { wolContact.value = null }
}

/**
 * Team Vault setup. The fields start from the current status each time the dialog opens; the
 * sync and disconnect buttons appear only once a vault is enabled.
 */
@Composable
private fun TeamVaultDialog(
    state: AndroidUiState,
    engine: TeleionClientEngine,
    showTeamVaultDialog: MutableState<Boolean>,
) {
    // Status is read on each recomposition, so the buttons and status line follow live state while
    // the text fields keep their drafts.
    val status = state.teamVault
    // remember has no key, so status is read into the field only when the dialog enters
    // composition, and later status updates never overwrite what the user has typed.
    val vaultName = remember { mutableStateOf(status.vaultName) }
    // The passphrase always starts empty, while its label is built from status by
    // TeamVaultPassphraseLabel.
    val passphrase = remember { mutableStateOf("") }
    val showPass = remember { mutableStateOf(false) }
    val share = remember { mutableStateOf(status.shareSavedPasswords) }
    // Remembering the lambda keeps the same instance across recompositions for the actions that
    // receive it.
    val onDismiss = remember { { showTeamVaultDialog.value = false } }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = SurfaceCard,
        title = {
            Text("Team Vault", color = TextPrimary, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    value = vaultName.value,
                    onValueChange = TeamVaultNameChanged(vaultName),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nome vault") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = passphrase.value,
                    onValueChange = TeamVaultPassphraseChanged(passphrase),
                    modifier = Modifier.fillMaxWidth(),
                    label = { TeamVaultPassphraseLabel(status)() },
                    trailingIcon = { TeamVaultShowPassButton(showPass)() },
                    visualTransformation = if (showPass.value) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The switch and a tap on the text both change share, through separate
                    // actions.
                    Switch(
                        checked = share.value,
                        onCheckedChange = TeamVaultShareChanged(share),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Condividi password salvate",
                        modifier = Modifier.clickable(onClick = TeamVaultShareToggle(share)),
                        color = TextPrimary,
                        fontSize = 13.sp,
                    )
                }
                // An error wins over the last sync time; with neither, no status line is shown.
                val error = status.lastSyncError
                // A non-null lastSyncError hides the sync time even if one is recorded.
                if (error != null) {
                    Text(error, color = DangerRed, fontSize = 12.sp)
                } else if (status.lastSyncedUnixMs > 0L) {
                    // This formatter is built on every recomposition, unlike the remembered one in
                    // the audit tab.
                    val fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault())
                    Text(
                        "Ultima sincronizzazione: ${fmt.format(Instant.ofEpochMilli(status.lastSyncedUnixMs))}",
                        color = TextMuted,
                        fontSize = 12.sp,
                    )
                }
            }
        },
        confirmButton = {
            if (status.enabled) {
                // Disconnetti and Sincronizza ora appear before the save button, and each receives
                // onDismiss.
                TextButton(onClick = TeamVaultDisconnectAction(engine, onDismiss)) {
                    Text("Disconnetti", color = DangerRed)
                }
                TextButton(onClick = TeamVaultSyncAction(engine, onDismiss)) {
                    Text("Sincronizza ora")
                }
            }
            Button(onClick = TeamVaultSaveAction(engine, onDismiss, vaultName, passphrase, share)) {
                // Salva e sincronizza is always shown and receives the three field states, so it
                // can read their current values when clicked.
                Text("Salva e sincronizza")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Chiudi", color = TextMuted)
            }
        },
    )
}

/*
 * Returns a wake-on-LAN callback whose behavior depends on the contact's MAC address.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.SavedDeskEntry
import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun ContactWakeOnLanAction(
    contact: SavedDeskEntry,
    engine: TeleionClientEngine,
    wolContact: MutableState<SavedDeskEntry?>,
): () -> Unit = {
    if (contact.macAddress.isNotBlank()) {
        // When the MAC address is not blank, the wake request is sent straight to the engine with
        // the contact's id.
        engine.sendWakeOnLan(contact.id, contact.macAddress)
    } else {
        // When the MAC is empty or only whitespace, the contact is stored in wolContact instead
        // and the engine is not called.
        wolContact.value = contact
    }
}

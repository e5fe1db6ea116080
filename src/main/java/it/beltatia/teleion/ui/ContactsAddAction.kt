/*
 * Returns a callback that passes the four new-contact fields to the engine and then resets each
 * field to an empty string. The values are read before the reset, so the engine receives what was
 * typed.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun ContactsAddAction(
    engine: TeleionClientEngine,
    newId: MutableState<String>,
    newName: MutableState<String>,
    newMac: MutableState<String>,
    newSavedPwd: MutableState<String>,
): () -> Unit = {
    engine.addOrUpdateContact(
        newId.value,
        newName.value,
        newMac.value,
        newSavedPwd.value,
    )
    newId.value = ""
    newName.value = ""
    newMac.value = ""
    newSavedPwd.value = ""
}

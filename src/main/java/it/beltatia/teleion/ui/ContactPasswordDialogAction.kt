/*
 * Returns a callback that stores this contact in the password-dialog state, so that state holds
 * the contact being acted on.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.SavedDeskEntry

internal fun ContactPasswordDialogAction(
    contact: SavedDeskEntry,
    passwordDialogContact: MutableState<SavedDeskEntry?>,
): () -> Unit = {
    passwordDialogContact.value = contact
}

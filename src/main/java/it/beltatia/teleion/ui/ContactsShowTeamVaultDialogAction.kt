/*
 * Returns a callback that sets the team vault dialog flag to true.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal fun ContactsShowTeamVaultDialogAction(
    showTeamVaultDialog: MutableState<Boolean>,
): () -> Unit = {
    showTeamVaultDialog.value = true
}

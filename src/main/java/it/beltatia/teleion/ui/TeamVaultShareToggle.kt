/*
 * Flips the share-saved-passwords state on each call, without needing any reported value.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class TeamVaultShareToggle(private val shareSavedPasswords: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        shareSavedPasswords.value = !shareSavedPasswords.value
    }
}

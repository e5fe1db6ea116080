/*
 * Callback that stores a reported checked value in the share-saved-passwords state.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class TeamVaultShareChanged(private val shareSavedPasswords: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        shareSavedPasswords.value = value
    }
}

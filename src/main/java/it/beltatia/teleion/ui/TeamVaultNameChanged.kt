/*
 * Callback that writes each edited text straight into the vault-name state.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class TeamVaultNameChanged(private val vaultName: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        vaultName.value = value
    }
}

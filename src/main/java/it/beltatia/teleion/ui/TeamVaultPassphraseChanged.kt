/*
 * Callback that writes each edited text straight into the passphrase state.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class TeamVaultPassphraseChanged(private val passphrase: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        passphrase.value = value
    }
}

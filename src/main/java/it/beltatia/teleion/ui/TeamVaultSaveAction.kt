/*
 * Saves the team vault by reading the current name, passphrase and share flag from their states
 * and passing them to the engine in that order, then calls onDismiss.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.TeleionClientEngine

internal class TeamVaultSaveAction(
    private val engine: TeleionClientEngine,
    private val onDismiss: () -> Unit,
    private val vaultName: MutableState<String>,
    private val passphrase: MutableState<String>,
    private val shareSavedPasswords: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        engine.configureTeamVault(
            vaultName.value,
            passphrase.value,
            shareSavedPasswords.value,
        )
        onDismiss()
    }
}

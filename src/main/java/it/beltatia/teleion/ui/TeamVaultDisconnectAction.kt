/*
 * Asks the engine to disconnect the team vault, then calls onDismiss once that call returns.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class TeamVaultDisconnectAction(
    private val engine: TeleionClientEngine,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        engine.disconnectTeamVault()
        onDismiss()
    }
}

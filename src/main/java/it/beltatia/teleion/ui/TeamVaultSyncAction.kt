/*
 * Starts an immediate team-vault sync through the engine with true as its argument, then calls
 * onDismiss.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class TeamVaultSyncAction(
    private val engine: TeleionClientEngine,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        engine.syncTeamVaultNow(true)
        onDismiss()
    }
}

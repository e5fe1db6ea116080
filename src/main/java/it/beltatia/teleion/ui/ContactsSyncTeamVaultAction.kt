/*
 * Returns a callback that asks the engine to sync the team vault now, passing true.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun ContactsSyncTeamVaultAction(engine: TeleionClientEngine): () -> Unit = {
    engine.syncTeamVaultNow(true)
}

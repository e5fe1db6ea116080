/*
 * Clears the password stored for the target, then reconnects to it in the requested mode.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.AndroidUiState
import it.beltatia.teleion.protocol.TeleionClientEngine

internal class OutgoingConnectionForgetAndRetryAction(
    private val engine: TeleionClientEngine,
    private val rawTarget: String,
    private val state: AndroidUiState
) : () -> Unit {
    override fun invoke() {
        // Drop the stored password, then reconnect without one
        engine.forgetRemotePassword(rawTarget)
        // This passes a null password and false for remembering it, and adds a fifth argument,
        // true, that the other connect calls omit.
        engine.connectToRemote(rawTarget, state.outgoingRequestedMode, null, false, true)
    }
}

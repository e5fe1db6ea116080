/*
 * Retries the outgoing connection with the password typed in the prompt. The requested mode, draft
 * password and remember flag are all read from state when the action is invoked.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.AndroidUiState
import it.beltatia.teleion.protocol.TeleionClientEngine

internal class OutgoingConnectionAuthConnectAction(
    private val engine: TeleionClientEngine,
    private val rawTarget: String,
    private val state: AndroidUiState,
    private val pwdDraft: MutableState<String>,
    private val rememberAutomatically: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        engine.connectToRemote(rawTarget, state.outgoingRequestedMode, pwdDraft.value, rememberAutomatically.value)
    }
}

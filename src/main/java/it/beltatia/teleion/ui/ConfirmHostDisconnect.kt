/*
 * Click action that hides the back-press confirmation first, then ends the active host session
 * identified by its session id.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

import it.beltatia.teleion.protocol.ActiveSessionState

internal class ConfirmHostDisconnect(
    private val onDisconnectHostSession: (String) -> Unit,
    private val hs: ActiveSessionState,
    private val showHostBackConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showHostBackConfirm.value = false
        onDisconnectHostSession(hs.sessionId)
    }
}

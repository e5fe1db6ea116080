package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import it.beltatia.teleion.protocol.AndroidUiState
import it.beltatia.teleion.protocol.TeleionClientEngine

internal class HostBackPressed(
    private val state: AndroidUiState,
    private val engine: TeleionClientEngine,
    private val showUpdateDialog: MutableState<Boolean>,
    private val selectedTab: MutableIntState,
    private val showHostBackConfirm: MutableState<Boolean>,
) : () -> Unit {
    // Back closes the topmost overlay first, then returns to the first tab,
    // and only then asks to confirm ending the active host session.
    override fun invoke() {
        if (showUpdateDialog.value) {
            showUpdateDialog.value = false
        } else if (state.outgoingPendingTarget != null) {
            // A pending outgoing request is cancelled, not just hidden.
            engine.cancelOutgoingRequest()
        } else if (selectedTab.intValue != 0) {
            selectedTab.intValue = 0
        } else if (state.activeHostSession != null) {
            // With tab 0 showing and no host session, back does nothing here.
            showHostBackConfirm.value = true
        }
    }
}

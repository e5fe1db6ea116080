package it.beltatia.teleion.ui

import androidx.compose.material3.SnackbarHostState
import it.beltatia.teleion.protocol.AndroidUiState
import it.beltatia.teleion.protocol.TeleionClientEngine

/**
 * Mostra il messaggio toast pendente come snackbar e poi lo azzera nel motore.
 */
internal suspend fun teleionRootToastEffect(
    state: AndroidUiState,
    snackbarHostState: SnackbarHostState,
    engine: TeleionClientEngine,
) {
    val message = state.toastMessage
    if (!message.isNullOrBlank()) {
        snackbarHostState.showSnackbar(message)
        // showSnackbar suspends until the snackbar is dismissed, so clearToast runs only
        // afterward; blank messages are never cleared.
        engine.clearToast()
    }
}

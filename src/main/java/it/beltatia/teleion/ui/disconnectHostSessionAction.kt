package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.ActiveSessionState

/**
 * Azione che chiude la sessione host indicata passando il suo id alla callback.
 */
internal fun disconnectHostSessionAction(
    hostSes: ActiveSessionState,
    onDisconnectHostSession: (String) -> Unit,
): () -> Unit = {
    onDisconnectHostSession(hostSes.sessionId)
}

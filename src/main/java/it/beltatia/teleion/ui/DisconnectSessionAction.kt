package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.ActiveSessionState
import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun DisconnectSessionAction(
    engine: TeleionClientEngine,
    session: ActiveSessionState,
): () -> Unit {
    // Disconnects the sessionId of the session captured when this callback was built.
    return { engine.disconnectSession(session.sessionId) }
}

/**
 * Disconnect callback: dismisses the confirm panel first and then asks the engine
 * to disconnect the session.
 */
internal class DisconnectSessionAction(
    private val engine: TeleionClientEngine,
    private val session: ActiveSessionState,
    private val showDisconnectConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The confirm panel is hidden before the engine call, so it closes even if
        // disconnectSession throws.
        showDisconnectConfirm.value = false
        engine.disconnectSession(session.sessionId)
    }
}

package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.ActiveSessionState
import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun DisconnectSessionAction(
    engine: TeleionClientEngine,
    session: ActiveSessionState,
): () -> Unit {
    // Disconnects the sessionId of the session captured when this callback was built.
    return { engine.disconnectSession(session.sessionId) }
}

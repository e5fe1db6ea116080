/*
 * Returns a callback that asks the engine to set session audio to the opposite of the session's
 * flag, read when the callback runs.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.ActiveSessionState
import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun ToggleSessionAudioAction(
    engine: TeleionClientEngine,
    session: ActiveSessionState,
): () -> Unit {
    return { engine.setSessionAudio(!session.audioEnabled) }
}

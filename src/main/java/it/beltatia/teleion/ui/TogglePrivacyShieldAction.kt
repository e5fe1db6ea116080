/*
 * Returns a callback that asks the engine to set remote privacy to the opposite of the session's
 * flag, read when the callback runs.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.ActiveSessionState
import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun TogglePrivacyShieldAction(
    engine: TeleionClientEngine,
    session: ActiveSessionState,
): () -> Unit {
    return { engine.setRemotePrivacy(!session.privacyShieldActive) }
}

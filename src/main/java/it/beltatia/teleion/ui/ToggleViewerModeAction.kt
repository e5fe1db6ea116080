/*
 * Returns a callback that switches the viewer between "files" and "desktop" mode.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.ActiveSessionState
import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun ToggleViewerModeAction(
    engine: TeleionClientEngine,
    session: ActiveSessionState,
): () -> Unit {
    return {
        // Only "files" leads to "desktop"; any other mode, including "desktop" or an unknown
        // value, switches to "files".
        engine.switchViewerMode(if (session.mode == "files") "desktop" else "files")
    }
}

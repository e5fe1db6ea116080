/*
 * Returns a callback that shows or hides the key strip, first switching the viewer to desktop mode
 * when it is in another mode.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.ActiveSessionState
import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun ToggleKeyStripAction(
    session: ActiveSessionState,
    engine: TeleionClientEngine,
    showKeyStrip: MutableState<Boolean>,
): () -> Unit {
    return {
        // In any mode other than "desktop", such as "files", one call switches to desktop and sets
        // the strip visible instead of toggling it; in desktop mode it only flips the flag.
        if (session.mode != "desktop") {
            engine.switchViewerMode("desktop")
            showKeyStrip.value = true
        } else {
            showKeyStrip.value = !showKeyStrip.value
        }
    }
}

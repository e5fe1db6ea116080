/*
 * Zero-argument action that asks the engine for one unmodified Escape tap, key code 27.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionEscapeAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Escape
        engine.sendVirtualKeyTap(27)
    }
}

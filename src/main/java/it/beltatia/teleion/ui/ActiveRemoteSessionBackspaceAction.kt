/*
 * Zero-argument action that asks the engine for one unmodified Backspace tap, key code 8.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionBackspaceAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Backspace
        engine.sendVirtualKeyTap(8)
    }
}

/*
 * Zero-argument action that asks the engine for one unmodified Up arrow tap, key code 38.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionUpArrowAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Up arrow
        engine.sendVirtualKeyTap(38)
    }
}

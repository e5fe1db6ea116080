/*
 * Zero-argument action that asks the engine for one unmodified Right arrow tap, key code 39.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionRightArrowAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Right arrow
        engine.sendVirtualKeyTap(39)
    }
}

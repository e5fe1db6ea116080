/*
 * Zero-argument action that asks the engine for one unmodified Left arrow tap, key code 37.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionLeftArrowAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Left arrow
        engine.sendVirtualKeyTap(37)
    }
}

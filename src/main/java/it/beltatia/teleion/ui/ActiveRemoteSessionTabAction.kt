/*
 * Zero-argument action that asks the engine for one unmodified Tab tap, key code 9.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionTabAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Tab
        engine.sendVirtualKeyTap(9)
    }
}

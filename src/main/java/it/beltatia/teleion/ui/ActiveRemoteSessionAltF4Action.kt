/*
 * Zero-argument action that asks the engine for key 115 with Alt (18) as its only modifier.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionAltF4Action(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Alt+F4
        engine.sendVirtualKeyTap(115, listOf(18))
    }
}

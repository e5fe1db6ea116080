/*
 * Zero-argument action that sends Ctrl+C as key 67, with 17 as the only modifier.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionCtrlCAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Ctrl+C
        engine.sendVirtualKeyTap(67, listOf(17))
    }
}

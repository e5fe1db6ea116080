/*
 * Zero-argument action that sends Ctrl+V as key 86, with 17 as the only modifier.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionCtrlVAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Ctrl+V
        engine.sendVirtualKeyTap(86, listOf(17))
    }
}

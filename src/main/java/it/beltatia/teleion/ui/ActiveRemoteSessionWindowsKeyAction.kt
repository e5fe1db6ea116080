/*
 * Zero-argument action that asks the engine for one unmodified tap of key code 91.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionWindowsKeyAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Left Windows key
        engine.sendVirtualKeyTap(91)
    }
}

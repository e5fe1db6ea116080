/*
 * Zero-argument action that asks the engine for one unmodified Enter tap, key code 13.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionEnterAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Enter
        engine.sendVirtualKeyTap(13)
    }
}

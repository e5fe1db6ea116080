/*
 * Zero-argument action that asks the engine for one unmodified Delete tap, key code 46.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionDeleteAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Delete
        engine.sendVirtualKeyTap(46)
    }
}

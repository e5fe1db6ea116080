/*
 * Zero-argument action that scrolls down with a single engine wheel call using a delta of -120.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionWheelDownAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // One wheel notch down
        engine.sendWheel(-120)
    }
}

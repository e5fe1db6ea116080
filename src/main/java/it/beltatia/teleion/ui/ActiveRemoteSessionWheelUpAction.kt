/*
 * Zero-argument action that scrolls up with a delta of +120; only the sign sets it apart from
 * wheel-down.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionWheelUpAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // One wheel notch up
        engine.sendWheel(120)
    }
}

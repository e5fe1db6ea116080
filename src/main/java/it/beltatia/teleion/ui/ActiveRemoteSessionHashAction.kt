/*
 * Zero-argument action that types a hash sign by sending it as text keystrokes.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionHashAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        engine.sendTextKeystrokes("#")
    }
}

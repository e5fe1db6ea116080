/*
 * Zero-argument action that types an opening bracket by sending it as text keystrokes.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionOpenBracketAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        engine.sendTextKeystrokes("[")
    }
}

/*
 * Zero-argument action that types an opening brace by sending it as text keystrokes.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionOpenBraceAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        engine.sendTextKeystrokes("{")
    }
}

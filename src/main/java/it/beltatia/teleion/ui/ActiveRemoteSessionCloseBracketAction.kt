package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionCloseBracketAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Counterpart of ActiveRemoteSessionOpenBracketAction's bracket, also sent as text rather than a key code.
        engine.sendTextKeystrokes("]")
    }
}

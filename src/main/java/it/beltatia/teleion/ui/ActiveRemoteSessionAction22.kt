package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionAction22(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Counterpart of Action21's bracket, also sent as text rather than a key code.
        engine.sendTextKeystrokes("]")
    }
}

package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionAction24(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Counterpart of Action23's brace, sent as one text character.
        engine.sendTextKeystrokes("}")
    }
}

package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionCloseBraceAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Counterpart of ActiveRemoteSessionOpenBraceAction's brace, sent as one text character.
        engine.sendTextKeystrokes("}")
    }
}

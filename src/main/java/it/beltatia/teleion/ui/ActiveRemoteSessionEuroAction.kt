/*
 * Zero-argument action that sends the euro sign, written as a Unicode escape, as text.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionEuroAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        engine.sendTextKeystrokes("\u20AC")
    }
}

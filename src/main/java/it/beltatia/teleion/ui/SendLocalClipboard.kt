/*
 * Reads the local clipboard at click time and sends that text through the engine.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class SendLocalClipboard(
    private val readLocalClipboard: () -> String,
    private val engine: TeleionClientEngine,
) : () -> Unit {
    override fun invoke() {
        engine.sendClipboardText(readLocalClipboard())
    }
}

/*
 * Rejects the pending incoming request by answering the engine with false.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class DeclineIncoming(
    private val engine: TeleionClientEngine,
) : () -> Unit {
    override fun invoke() {
        engine.respondToIncoming(false)
    }
}

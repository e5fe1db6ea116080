/*
 * Withdraws the pending outgoing request through the engine when invoked.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class OutgoingConnectionCancelAction(
    private val engine: TeleionClientEngine
) : () -> Unit {
    override fun invoke() {
        engine.cancelOutgoingRequest()
    }
}

/*
 * Bundles three text states into one no-argument callback, so a caller can trigger a send without
 * holding the fields.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class WakeOnLanSendAction(
    private val onSend: (String, String, String) -> Unit,
    private val targetId: MutableState<String>,
    private val mac: MutableState<String>,
    private val broadcastIp: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The values are read on each call rather than at construction, so the latest edits are
        // sent, in the order targetId, mac, broadcastIp.
        onSend(
            targetId.value,
            mac.value,
            broadcastIp.value,
        )
    }
}

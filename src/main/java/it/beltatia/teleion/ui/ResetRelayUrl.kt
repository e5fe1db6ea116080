/*
 * Returns an action that sets the relay URL state back to OFFICIAL_CLOUD_RELAY_URL; it only edits
 * state and does not save it.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.OFFICIAL_CLOUD_RELAY_URL

internal fun ResetRelayUrl(relayUrl: MutableState<String>): () -> Unit = {
    relayUrl.value = OFFICIAL_CLOUD_RELAY_URL
}

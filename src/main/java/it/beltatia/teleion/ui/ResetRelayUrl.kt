package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

/**
 * Changes only the edited field; the engine sees it only through SaveSettings.
 */
internal fun ResetRelayUrl(relayUrl: MutableState<String>): () -> Unit = {
    relayUrl.value = "wss://relay.example/ws"
}

/*
 * Returns a change handler that writes each edited value into the relay URL state.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal fun RelayUrlChanged(relayUrl: MutableState<String>): (String) -> Unit = { value ->
    relayUrl.value = value
}

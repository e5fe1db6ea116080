/*
 * Returns a callback that hides the disconnect confirmation by setting its flag to false.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal fun DismissDisconnectConfirmAction(showDisconnectConfirm: MutableState<Boolean>): () -> Unit {
    return { showDisconnectConfirm.value = false }
}

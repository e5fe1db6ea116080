/*
 * Returns a callback that opens the chat dialog by setting its flag to true.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal fun OpenChatDialogAction(showChatDialog: MutableState<Boolean>): () -> Unit {
    return { showChatDialog.value = true }
}

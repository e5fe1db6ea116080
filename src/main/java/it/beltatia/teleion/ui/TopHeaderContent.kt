package it.beltatia.teleion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import it.beltatia.teleion.protocol.AndroidUiState

/**
 * Wrapper esplicito per `TeleionTopHeader` passato come lambda di slot.
 */
@Composable internal fun TopHeaderContent(state: AndroidUiState, showUpdateDialog: MutableState<Boolean>) {
    // With no remember key, the first showUpdateDialog passed stays captured across
    // recompositions.
    TeleionTopHeader(state, remember { { showUpdateDialog.value = true } })
}

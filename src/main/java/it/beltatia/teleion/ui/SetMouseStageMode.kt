package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

/**
 * Imposta il modo stage su TouchStageMode.MOUSE.
 */
internal fun setMouseStageMode(stageMode: MutableState<TouchStageMode>) {
    // Overwrites whatever mode was set and recomposes readers of stageMode.
    stageMode.value = TouchStageMode.MOUSE
}

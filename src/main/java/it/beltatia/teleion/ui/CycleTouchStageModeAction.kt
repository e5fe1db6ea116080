/*
 * Returns a callback that advances the touch stage mode one step in a fixed loop: MOUSE,
 * RIGHT_CLICK, LASER, PEN, then back to MOUSE.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal fun CycleTouchStageModeAction(stageMode: MutableState<TouchStageMode>): () -> Unit {
    return {
        // This when has no else branch, so a new TouchStageMode value needs its own branch here
        // before this compiles.
        stageMode.value = when (stageMode.value) {
            TouchStageMode.MOUSE -> TouchStageMode.RIGHT_CLICK
            TouchStageMode.RIGHT_CLICK -> TouchStageMode.LASER
            TouchStageMode.LASER -> TouchStageMode.PEN
            TouchStageMode.PEN -> TouchStageMode.MOUSE
        }
    }
}

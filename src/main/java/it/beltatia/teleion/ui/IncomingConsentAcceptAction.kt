/*
 * Turns the three permission toggles into a SessionPermissionsModel when an incoming request is
 * accepted, and passes it to the callback.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.SessionPermissionsModel

internal class IncomingConsentAcceptAction(
    private val onAccept: (SessionPermissionsModel) -> Unit,
    private val allowTouchInput: MutableState<Boolean>,
    private val allowClip: MutableState<Boolean>,
    private val allowFiles: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The first three arguments follow the toggles' values at click time, while the fourth is
        // always true here.
        onAccept(
            SessionPermissionsModel(
                allowTouchInput.value,
                allowClip.value,
                allowFiles.value,
                true
            )
        )
    }
}

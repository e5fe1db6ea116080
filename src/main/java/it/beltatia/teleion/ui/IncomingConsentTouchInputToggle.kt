/*
 * Stores the touch input switch value in the state the accept action reads.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class IncomingConsentTouchInputToggle(
    private val allowTouchInput: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        allowTouchInput.value = v
    }
}

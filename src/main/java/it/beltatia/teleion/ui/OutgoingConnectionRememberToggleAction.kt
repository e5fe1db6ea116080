/*
 * Flips the remember flag without taking a value, so the change action and this toggle share one
 * state.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class OutgoingConnectionRememberToggleAction(
    private val rememberAutomatically: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        rememberAutomatically.value = !rememberAutomatically.value
    }
}

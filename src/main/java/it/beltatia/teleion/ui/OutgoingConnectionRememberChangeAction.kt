/*
 * Sets the remember flag to the value given, which the auth connect action reads when invoked.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class OutgoingConnectionRememberChangeAction(
    private val rememberAutomatically: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(next: Boolean) {
        rememberAutomatically.value = next
    }
}

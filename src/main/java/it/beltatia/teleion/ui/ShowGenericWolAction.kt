/*
 * Sets the shared showGenericWol flag to true; calling it again leaves the flag true.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class ShowGenericWolAction(
    private val showGenericWol: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showGenericWol.value = true
    }
}

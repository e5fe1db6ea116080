/*
 * Copies each string it is called with into the shared mac state.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class MacChangeHandler(
    private val mac: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        mac.value = value
    }
}

/*
 * Closes the back-press confirmation by clearing its shared visibility flag.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class DismissHostBackConfirm(
    private val showHostBackConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showHostBackConfirm.value = false
    }
}

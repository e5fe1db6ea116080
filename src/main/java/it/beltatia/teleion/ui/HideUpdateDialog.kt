/*
 * Wraps a flag so that calling the object as a function sets it to false.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class HideUpdateDialog(
    private val showUpdateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showUpdateDialog.value = false
    }
}

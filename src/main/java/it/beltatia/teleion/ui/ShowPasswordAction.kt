/*
 * Sets the shared password visibility flag to true; repeated calls leave it true.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class ShowPasswordAction(
    private val showPwd: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPwd.value = true
    }
}

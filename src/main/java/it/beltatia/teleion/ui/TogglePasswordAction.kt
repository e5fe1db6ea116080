/*
 * Flips the shared password visibility flag on each call, so two calls restore it.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class TogglePasswordAction(
    private val showPwd: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPwd.value = !showPwd.value
    }
}

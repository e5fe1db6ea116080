/*
 * Wraps a MutableState flag as a no-argument callback that sets it to true.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class DismissBannerAction(private val updateBannerDismissed: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        updateBannerDismissed.value = true
    }
}

package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

private class ShowGenericWolAction(
    private val showGenericWol: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only ever sets true; repeated calls leave it unchanged.
        showGenericWol.value = true
    }
}

/*
 * Stores the files switch value in the state that the accept action reads.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class IncomingConsentFilesToggle(
    private val allowFiles: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        allowFiles.value = v
    }
}

/*
 * Exposes a SnackbarHost bound to the given SnackbarHostState, so snackbars shown through that
 * state appear here.
 */
package it.beltatia.teleion.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class SnackbarHostContent(private val snackbarHostState: SnackbarHostState) {
    @Composable
    operator fun invoke() {
        SnackbarHost(hostState = snackbarHostState)
    }
}

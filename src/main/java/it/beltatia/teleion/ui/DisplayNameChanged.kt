/*
 * Returns a change handler that writes each typed value into the display-name state.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal fun DisplayNameChanged(displayName: MutableState<String>): (String) -> Unit = { value ->
    displayName.value = value
}

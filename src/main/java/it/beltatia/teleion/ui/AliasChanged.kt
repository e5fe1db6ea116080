/*
 * Returns a change handler that writes each new value into the alias state.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal fun AliasChanged(alias: MutableState<String>): (String) -> Unit = { value ->
    alias.value = value
}

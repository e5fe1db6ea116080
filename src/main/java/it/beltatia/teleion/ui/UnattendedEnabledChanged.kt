/*
 * Returns a toggle handler that writes each new checked value into the unattended-enabled state.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal fun UnattendedEnabledChanged(unattEnabled: MutableState<Boolean>): (Boolean) -> Unit = { value ->
    unattEnabled.value = value
}

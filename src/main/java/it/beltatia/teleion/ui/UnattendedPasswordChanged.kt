/*
 * Returns a change handler that writes each typed password into the unattended password state.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal fun UnattendedPasswordChanged(unattPwd: MutableState<String>): (String) -> Unit = { value ->
    unattPwd.value = value
}

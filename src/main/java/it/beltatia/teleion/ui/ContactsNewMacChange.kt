package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

/**
 * Returns a callback that writes each new text value into the new-MAC field.
 */
internal fun ContactsNewMacChange(newMac: MutableState<String>): (String) -> Unit = { newMac.value = it }

package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

/**
 * Returns a callback that writes each new text value into the new-name field.
 */
internal fun ContactsNewNameChange(newName: MutableState<String>): (String) -> Unit = { newName.value = it }

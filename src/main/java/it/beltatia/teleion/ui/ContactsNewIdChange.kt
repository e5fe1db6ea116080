package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

/**
 * Returns a callback that writes each new text value into the new-id field.
 */
internal fun ContactsNewIdChange(newId: MutableState<String>): (String) -> Unit = { newId.value = it }

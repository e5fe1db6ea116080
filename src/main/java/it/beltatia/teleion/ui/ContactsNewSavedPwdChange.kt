package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

/**
 * Returns a callback that writes each new text value into the new saved-password field.
 */
internal fun ContactsNewSavedPwdChange(newSavedPwd: MutableState<String>): (String) -> Unit = { newSavedPwd.value = it }

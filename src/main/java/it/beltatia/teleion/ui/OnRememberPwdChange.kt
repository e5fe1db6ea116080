package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

/** Aggiorna rememberPwd. */
internal fun onRememberPwdChange(rememberPwd: MutableState<Boolean>) = { checked: Boolean -> rememberPwd.value = checked }

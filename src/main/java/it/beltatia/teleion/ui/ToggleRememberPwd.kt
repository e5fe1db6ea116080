package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

/** Inverte rememberPwd. */
internal fun toggleRememberPwd(rememberPwd: MutableState<Boolean>) = { rememberPwd.value = !rememberPwd.value }

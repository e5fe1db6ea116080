package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

/** Aggiorna il campo password unattended. */
internal fun onUnattendedPwdChange(unattendedPwd: MutableState<String>) = { s: String -> unattendedPwd.value = s }

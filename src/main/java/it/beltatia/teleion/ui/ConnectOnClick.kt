package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.TeleionClientEngine

/** Chiama engine.connectToRemote con i valori correnti (label fissa "desktop"). */
internal fun connectOnClick(
    engine: TeleionClientEngine,
    remoteTarget: MutableState<String>,
    unattendedPwd: MutableState<String>,
    rememberPwd: MutableState<Boolean>,
) = { engine.connectToRemote(remoteTarget.value, "desktop", unattendedPwd.value, rememberPwd.value) }

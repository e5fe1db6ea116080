/*
 * Starts a connection in "files" mode, reading the target, password and remember flag from their
 * Compose state when invoked rather than when built.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.TeleionClientEngine

internal class HomeTabContentConnectFilesAction(
    private val engine: TeleionClientEngine,
    private val remoteTarget: MutableState<String>,
    private val unattendedPwd: MutableState<String>,
    private val rememberPwd: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        engine.connectToRemote(remoteTarget.value, "files", unattendedPwd.value, rememberPwd.value)
    }
}

/*
 * Sends the current unattended flag and password to the engine, then empties the password field.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.TeleionClientEngine

internal class SettingsTabUnattendedApply(
    private val engine: TeleionClientEngine,
    private val unattEnabled: MutableState<Boolean>,
    private val unattPwd: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        engine.configureUnattended(unattEnabled.value, unattPwd.value)
        // This runs after the engine call, so the engine receives the typed password before it is
        // cleared.
        unattPwd.value = ""
    }
}

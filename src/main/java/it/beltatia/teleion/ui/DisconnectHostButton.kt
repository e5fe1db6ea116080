/*
 * Composable danger-styled button that ends the active host session; its click runs
 * ConfirmHostDisconnect, which clears the back-confirm flag before disconnecting.
 */
package it.beltatia.teleion.ui

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import it.beltatia.teleion.protocol.ActiveSessionState

internal class DisconnectHostButton(
    private val onDisconnectHostSession: (String) -> Unit,
    private val hs: ActiveSessionState,
    private val showHostBackConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // A new ConfirmHostDisconnect is built on each recomposition, so the click uses the hs and
        // callback held by this instance at that moment.
        Button(
            onClick = ConfirmHostDisconnect(
                onDisconnectHostSession,
                hs,
                showHostBackConfirm
            ),
            colors = ButtonDefaults.buttonColors(
                containerColor = DangerRed,
                contentColor = Color.White,
            ),
        ) {
            Text("Disconnect")
        }
    }
}

/*
 * Asks the user to confirm ending an active host session. It uses the caller's showHostBackConfirm
 * flag as its visibility state. That flag is handed to the dismiss handler, the confirm piece and
 * the dismiss button alike. Only the confirm piece also receives the disconnect callback and the
 * session.
 */
package it.beltatia.teleion.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import it.beltatia.teleion.protocol.ActiveSessionState

/**
 * Asked when back is pressed during an active host session: disconnect, or keep sharing.
 */
@Composable
internal fun HostBackConfirmDialog(
    hs: ActiveSessionState,
    onDisconnectHostSession: (String) -> Unit,
    showHostBackConfirm: MutableState<Boolean>,
) {
    AlertDialog(
        onDismissRequest = DismissHostBackConfirm(showHostBackConfirm),
        containerColor = SurfaceCard,
        title = {
            Text("Terminare la condivisione?", color = TextPrimary, fontWeight = FontWeight.Bold)
        },
        text = { HostBackConfirmText(hs) },
        confirmButton = { DisconnectHostButton(onDisconnectHostSession, hs, showHostBackConfirm)() },
        dismissButton = { HostBackConfirmButton(showHostBackConfirm) },
    )
}

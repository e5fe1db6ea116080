/*
 * Shows a muted 13sp prompt that names the peer from the active session state by display name and
 * formatted ID, and asks whether to end the session.
 */
package it.beltatia.teleion.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import it.beltatia.teleion.protocol.ActiveSessionState

@Composable internal fun HostBackConfirmText(
    hs: ActiveSessionState
) {
    Text(
        "È in corso una condivisione schermo attiva con ${hs.peerDisplayName} (${hs.peerFormattedId}). Vuoi terminare la sessione?",
        color = TextMuted, fontSize = 13.sp
    )
}

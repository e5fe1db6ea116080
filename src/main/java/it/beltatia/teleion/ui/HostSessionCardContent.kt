/*
 * Draws one card row for an active host session from an ActiveSessionState: the peer's name and ID
 * on the left, and the chat and disconnect buttons on the right. The constructor fixes the
 * session, the disconnect callback and the engine. invoke is the composable entry point and reads
 * them on every recomposition. A remembered boolean is the only local state. It is handed to
 * OpenChatDialogAction, and while it is true RemoteChatDialog is composed below the row with the
 * same state, session and engine.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.beltatia.teleion.protocol.ActiveSessionState
import it.beltatia.teleion.protocol.TeleionClientEngine

internal class HostSessionCardContent(
    private val hostSes: ActiveSessionState,
    private val onDisconnectHostSession: (String) -> Unit,
    private val engine: TeleionClientEngine,
) {
    @Composable
    operator fun invoke() {
        // remember keeps this flag across recompositions of the card, and it resets to false if
        // the card leaves the composition.
        val showChatDialog = remember { mutableStateOf(false) }
        Row(
            modifier            = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment   = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the width left over after the spacer and buttons,
            // so a long peer name is cut to one ellipsized line instead of pushing the buttons
            // out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text        = "● SESSIONE HOST ATTIVA · ${hostSes.peerDisplayName}",
                    color       = OnlineGreen,
                    fontSize    = 13.sp,
                    fontWeight  = FontWeight.ExtraBold,
                    maxLines    = 1,
                    overflow    = TextOverflow.Ellipsis,
                )
                Text(
                    text    = "ID: ${hostSes.peerFormattedId} · ${hostSes.transportMode} · TDF2 E2E AES-256-GCM",
                    color   = TextPrimary,
                    fontSize = 11.5.sp,
                    style   = TabularMonoStyle,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The host answers the viewer in the session's chat dialog.
            TextButton(onClick = OpenChatDialogAction(showChatDialog), enabled = hostSes.permissions.allowChat) {
                Text("Chat", color = JitOrange, fontSize = 12.sp)
            }
            // Only the session ID goes to the callback, and this card changes no state of its own
            // on disconnect.
            Button(
                onClick  = { onDisconnectHostSession(hostSes.sessionId) },
                shape    = RoundedCornerShape(8.dp),
                colors   = ButtonDefaults.buttonColors(containerColor = DangerRed, contentColor = androidx.compose.ui.graphics.Color.White),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            ) { Text("Disconnetti", fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
        }
        if (showChatDialog.value) RemoteChatDialog(hostSes, engine, showChatDialog)
    }
}

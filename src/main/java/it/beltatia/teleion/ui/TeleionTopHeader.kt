package it.beltatia.teleion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.beltatia.teleion.protocol.AndroidUiState

/**
 * Top bar: app name, own ID and alias, relay status, and the version chip that opens the update
 * dialog.
 */
@Composable
internal fun TeleionTopHeader(state: AndroidUiState, onShowUpdateDialog: () -> Unit) {
    val upd = state.updateStatus
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = TopBarDark,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Teleion",
                        color = JitOrange,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = state.ownFormattedId,
                        color = TextPrimary,
                        fontSize = 13.sp,
                        style = TabularMonoStyle,
                    )
                    // The alias is shown only when set, after the ID.
                    if (state.ownAlias.isNotBlank()) {
                        Text(
                            text = " · ${state.ownAlias}",
                            color = TextMuted,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .background(if (state.relayConnected) OnlineGreen else DangerRed, CircleShape),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = state.statusText,
                        color = TextMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // Orange chip when an update is available, matching the dark text UpdateVersionText
            // uses in that case.
            Surface(
                onClick = onShowUpdateDialog,
                shape = RoundedCornerShape(50),
                color = if (upd.updateAvailable) JitOrange else JitNavy,
            ) {
                UpdateVersionText(upd)()
            }
        }
    }
}

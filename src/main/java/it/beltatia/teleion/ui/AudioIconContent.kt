/*
 * Builds composable content for the remote audio icon, whose image and colour both follow the
 * session's audio flag.
 */
package it.beltatia.teleion.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import it.beltatia.teleion.protocol.ActiveSessionState

@Composable
internal fun AudioIconContent(session: ActiveSessionState): @Composable (() -> Unit) {
    return {
        // Enabled shows VolumeUp in OnlineGreen and disabled shows VolumeOff in TextMuted; the
        // flag is read inside the returned lambda each time it composes.
        Icon(
            imageVector = if (session.audioEnabled) Icons.Default.VolumeUp else Icons.Default.VolumeOff,
            contentDescription = "Audio remoto",
            tint = if (session.audioEnabled) OnlineGreen else TextMuted
        )
    }
}

/*
 * Builds composable content for the privacy screen icon, whose image and colour both follow the
 * session's privacyShieldActive flag.
 */
package it.beltatia.teleion.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import it.beltatia.teleion.protocol.ActiveSessionState

@Composable
internal fun PrivacyIconContent(session: ActiveSessionState): @Composable (() -> Unit) {
    return {
        // An active shield shows VisibilityOff in JitOrange and an inactive one shows Visibility
        // in TextPrimary; the flag is read each time the content composes.
        Icon(
            imageVector = if (session.privacyShieldActive) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = "Schermo Privacy",
            tint = if (session.privacyShieldActive) JitOrange else TextPrimary
        )
    }
}

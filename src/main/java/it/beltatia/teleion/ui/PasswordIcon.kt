/*
 * Draws an 18 dp key icon whose tint shows whether a password is saved for the remote desk: green
 * if so, muted otherwise.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PasswordIcon(
    private val hasSavedPassword: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Only the tint changes; the icon and its description stay fixed in both states.
        Icon(
            imageVector = Icons.Filled.VpnKey,
            contentDescription = "Password PC remoto",
            modifier = Modifier.size(18.dp),
            tint = if (hasSavedPassword) OnlineGreen else TextMuted,
        )
    }
}

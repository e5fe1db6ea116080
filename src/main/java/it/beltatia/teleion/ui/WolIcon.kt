/*
 * Draws an 18 dp power icon for Wake-on-LAN, tinted orange when the desk has a non-blank MAC
 * address and muted otherwise.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.beltatia.teleion.protocol.SavedDeskEntry

internal class WolIcon(
    private val desk: SavedDeskEntry,
) {
    @Composable
    operator fun invoke() {
        // A MAC address made only of spaces counts as blank and is shown muted, like an empty one.
        Icon(
            imageVector = Icons.Filled.PowerSettingsNew,
            contentDescription = "Wake-on-LAN",
            modifier = Modifier.size(18.dp),
            tint = if (desk.macAddress.isNotBlank()) JitOrange else TextMuted,
        )
    }
}

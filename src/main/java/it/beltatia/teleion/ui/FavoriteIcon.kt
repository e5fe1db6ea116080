/*
 * Draws an 18 dp star icon for a desk's favorite flag: filled and orange when it is a favorite,
 * outlined and muted otherwise.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FavoriteIcon(
    private val favorite: Boolean,
) {
    @Composable
    operator fun invoke() {
        // The description is the same in both states, so screen readers hear no difference between
        // favorite and not.
        Icon(
            imageVector = if (favorite) Icons.Filled.Star else Icons.Filled.StarBorder,
            contentDescription = "Preferito",
            modifier = Modifier.size(18.dp),
            tint = if (favorite) JitOrange else TextMuted,
        )
    }
}

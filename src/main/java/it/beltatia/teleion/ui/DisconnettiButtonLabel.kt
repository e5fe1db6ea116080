/*
 * Gives the bold "Disconnetti" label as RowScope content for a button.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Bold here, not ExtraBold as on "Connetti"; the color comes from the enclosing content color.
 */
@Composable
internal fun DisconnettiButtonLabel(): (@Composable (RowScope.() -> Unit)) = { Text(
    "Disconnetti",
    fontWeight = FontWeight.Bold
) }

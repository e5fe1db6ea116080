/*
 * Gives the bold "Invia Magic Packet" label as RowScope content for a button.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * No color argument, so the text inherits the enclosing content color.
 */
@Composable
internal fun InviaMagicPacketButtonLabel(): (@Composable (RowScope.() -> Unit)) = { Text(
    "Invia Magic Packet",
    fontWeight = FontWeight.Bold
) }

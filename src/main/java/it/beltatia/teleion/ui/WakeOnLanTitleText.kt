/*
 * Supplies the bold, TextPrimary-colored Wake-on-LAN title as a composable slot with no receiver.
 */
package it.beltatia.teleion.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun WakeOnLanTitleText(): (@Composable () -> Unit) = { Text(
    "Accensione Remota (Wake-on-LAN)",
    color = TextPrimary,
    fontWeight = FontWeight.Bold
) }

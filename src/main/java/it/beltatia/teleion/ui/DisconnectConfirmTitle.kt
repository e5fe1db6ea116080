/*
 * Composable title lambda showing the bold question "Terminare la sessione remota?" in the
 * TextPrimary colour.
 */
package it.beltatia.teleion.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val DisconnectConfirmTitle: @Composable () -> Unit = { Text("Terminare la sessione remota?", color = TextPrimary, fontWeight = FontWeight.Bold) }

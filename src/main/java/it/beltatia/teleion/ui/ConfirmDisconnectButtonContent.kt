/*
 * RowScope content lambda, the shape Material 3 buttons take for their content, showing the bold
 * label "Disconnetti".
 */
package it.beltatia.teleion.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.RowScope

internal val ConfirmDisconnectButtonContent: @Composable RowScope.() -> Unit = { Text("Disconnetti", fontWeight = FontWeight.Bold) }

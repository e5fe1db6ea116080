/*
 * RowScope button content showing the plain label "Rimani connesso" in TextPrimary, with default
 * size and weight.
 */
package it.beltatia.teleion.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope

internal val StayConnectedButtonContent: @Composable RowScope.() -> Unit = { Text("Rimani connesso", color = TextPrimary) }

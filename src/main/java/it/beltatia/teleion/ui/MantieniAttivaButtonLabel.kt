/*
 * Supplies the "Mantieni attiva" label, colored TextPrimary, as RowScope content for a button.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun MantieniAttivaButtonLabel(): (@Composable (RowScope.() -> Unit)) = { Text(
    "Mantieni attiva",
    color = TextPrimary
) }

/*
 * Supplies the Cancel-style "Annulla" text, colored TextMuted, as RowScope content for a button
 * slot.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun AnnullaTextButtonLabel(): (@Composable (RowScope.() -> Unit)) = { Text(
    "Annulla",
    color = TextMuted
) }

/*
 * Gives the ExtraBold "Connetti" label as RowScope content for a button.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * No color is given, so Text takes the surrounding LocalContentColor, such as a button's.
 */
@Composable
internal fun ConnettiButtonLabel(): (@Composable (RowScope.() -> Unit)) = { Text(
    "Connetti",
    fontWeight = FontWeight.ExtraBold
) }

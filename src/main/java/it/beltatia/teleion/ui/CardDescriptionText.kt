/*
 * Returns ColumnScope content that shows a 13sp explanatory paragraph, colored TextMuted, inset
 * 16dp on every side.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The three string pieces join into one paragraph, and Text wraps it; Modifier is passed
 * positionally as Text's second parameter.
 */
@Composable
internal fun CardDescriptionText(): (@Composable (ColumnScope.() -> Unit)) = { Text(
    "I PC Windows e dispositivi industriali a cui ti colleghi compariranno qui " +
        "con indicatore Online in tempo reale, accesso rapido con password salvata " +
        "e Wake-on-LAN.",
    Modifier.padding(16.dp),
    color = TextMuted,
    fontSize = 13.sp
) }

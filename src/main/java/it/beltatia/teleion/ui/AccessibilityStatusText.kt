/*
 * Builds a small, heavy status text that reads active or disabled, coloured green when the
 * accessibility service is enabled and muted otherwise.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The lambda holds the flag it was built with, so a new flag value needs a new lambda.
 */
internal fun AccessibilityStatusText(isAccessibilityEnabled: Boolean): @Composable () -> Unit = {
    Text(
        text = if (isAccessibilityEnabled) "Attivo" else "Disattivato",
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 2.dp),
        color = if (isAccessibilityEnabled) OnlineGreen else TextMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}

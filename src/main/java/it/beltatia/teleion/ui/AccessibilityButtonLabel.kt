/*
 * Returns button content whose text and colour depend on whether the accessibility service is
 * enabled: green when it is, orange when it is not.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The RowScope receiver fits slots typed RowScope.() -> Unit, such as Material Button content.
 */
internal fun AccessibilityButtonLabel(isAccessibilityEnabled: Boolean): @Composable RowScope.() -> Unit = {
    Text(
        text = if (isAccessibilityEnabled) "Gestisci Servizio Accessibilità Android" else "Attiva Servizio Accessibilità Android",
        color = if (isAccessibilityEnabled) OnlineGreen else JitOrange,
        fontWeight = FontWeight.Bold,
    )
}

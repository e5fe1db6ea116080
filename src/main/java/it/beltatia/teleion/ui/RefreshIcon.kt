/*
 * Returns a Refresh icon tinted TextMuted as a composable slot with no receiver.
 */
package it.beltatia.teleion.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * "Aggiorna stato" is the content description, so screen readers announce this icon, unlike the
 * decorative folder icon.
 */
@Composable
internal fun RefreshIcon(): (@Composable () -> Unit) = {
    Icon(
        Icons.Default.Refresh,
        "Aggiorna stato",
        tint = TextMuted
    )
}

/*
 * Composable icon lambda drawing the refresh icon tinted TextMuted, described as "Aggiorna" for
 * accessibility services.
 */
package it.beltatia.teleion.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val FileBrowserRefreshIcon: @Composable () -> Unit = { Icon(Icons.Default.Refresh, contentDescription = "Aggiorna", tint = TextMuted) }

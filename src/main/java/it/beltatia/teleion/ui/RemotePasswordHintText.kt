/*
 * Provides TextMuted hint text about the remote PC password as a slot with no receiver.
 */
package it.beltatia.teleion.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RemotePasswordHintText(): (@Composable () -> Unit) = { Text(
    "Password PC remoto (accesso diretto)",
    color = TextMuted
) }

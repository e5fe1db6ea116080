/*
 * Composable icon button that toggles showPass; while the passphrase is visible it shows the hide
 * icon, otherwise the show icon.
 */
package it.beltatia.teleion.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TeamVaultShowPassButton(private val showPass: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = remember {
                {
                    showPass.value = !showPass.value
                }
            },
        ) {
            // Reading showPass.value here makes the button recompose when the flag changes, which
            // swaps the icon.
            Icon(
                if (showPass.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                contentDescription = "Mostra/Nascondi",
                tint = TextMuted,
            )
        }
    }
}

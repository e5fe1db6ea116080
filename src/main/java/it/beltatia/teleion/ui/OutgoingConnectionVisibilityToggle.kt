/*
 * Draws an eye icon button that flips whether the password characters are shown. The visibility
 * state belongs to the caller, and only the button writes to it.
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

internal class OutgoingConnectionVisibilityToggle(
    private val showChars: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // remember keeps one lambda across recompositions, which works because it reads showChars
        // when clicked rather than copying its value.
        IconButton(onClick = remember { { showChars.value = !showChars.value } }) {
            // The icon shows what the next tap does: VisibilityOff while the characters are shown,
            // and Visibility while they are hidden.
            Icon(
                if (showChars.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                contentDescription = "Mostra/Nascondi",
                tint = TextMuted
            )
        }
    }
}

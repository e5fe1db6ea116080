/*
 * Toggles the caller's revealHomePwd flag on each tap and shows the matching eye icon:
 * VisibilityOff while revealed, Visibility while hidden. It keeps no state itself, so the password
 * field must read the same flag.
 */
package it.beltatia.teleion.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RevealPasswordButton(revealHomePwd: MutableState<Boolean>) {
    IconButton(
        onClick = { revealHomePwd.value = !revealHomePwd.value },
    ) {
        Icon(
            imageVector = if (revealHomePwd.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = "Mostra/Nascondi password",
            tint = TextMuted,
        )
    }
}

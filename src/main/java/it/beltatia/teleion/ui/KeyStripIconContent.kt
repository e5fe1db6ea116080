/*
 * Builds composable content for the keyboard icon, whose tint shows whether the key strip is
 * visible.
 */
package it.beltatia.teleion.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun KeyStripIconContent(showKeyStrip: MutableState<Boolean>): @Composable (() -> Unit) {
    return {
        // showKeyStrip.value is read inside the lambda, so the tint follows the state as it
        // changes: JitOrange when shown, TextPrimary when hidden.
        Icon(
            imageVector = Icons.Default.Keyboard,
            contentDescription = "Tastiera Live",
            tint = if (showKeyStrip.value) JitOrange else TextPrimary
        )
    }
}

/*
 * Shows a text button whose click sets the shared showHostBackConfirm flag to false.
 */
package it.beltatia.teleion.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable internal fun HostBackConfirmButton(
    showHostBackConfirm: MutableState<Boolean>
) {
    // remember keeps one click lambda across recompositions, tied to the first state object passed
    // in.
    TextButton(onClick = remember { { showHostBackConfirm.value = false } }) { Text("Continua a controllare") }
}

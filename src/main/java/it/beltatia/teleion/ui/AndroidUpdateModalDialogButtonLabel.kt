/*
 * Shows the update dialog's primary button label as extra-bold text, chosen from the snapshot
 * state.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import it.beltatia.teleion.update.AndroidUpdateSnapshot

/** Etichetta pulsante primario in AndroidUpdateModalDialog. */
internal class AndroidUpdateModalDialogButtonLabel(
    private val upd: AndroidUpdateSnapshot,
) {
    @Composable
    operator fun invoke() {
        // Only the exact state string "ready_to_install" gives "Installa ora". Any other state,
        // including unknown ones, falls back to "Scarica e installa".
        Text(
            if (upd.state == "ready_to_install") {
                "Installa ora"
            } else {
                "Scarica e installa"
            },
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/*
 * Renders the update button's text from an AndroidUpdateSnapshot. When its state equals
 * "ready_to_install" the label reads "Installa", otherwise "Aggiorna ora", in 12sp extra-bold
 * type.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import it.beltatia.teleion.update.AndroidUpdateSnapshot

internal class UpdateButtonLabel(private val upd: AndroidUpdateSnapshot) {
    @Composable
    operator fun invoke(receiver: RowScope) {
        Text(
            text = if (upd.state == "ready_to_install") "Installa" else "Aggiorna ora",
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

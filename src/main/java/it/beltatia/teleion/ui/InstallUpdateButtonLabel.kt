/*
 * Button label that reads install APK when the snapshot state is ready_to_install and update now
 * for any other state.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import it.beltatia.teleion.update.AndroidUpdateSnapshot

/**
 * This state check is the first condition in InstallUpdateAction, which also needs a non-blank APK
 * path.
 */
internal fun InstallUpdateButtonLabel(upd: AndroidUpdateSnapshot): @Composable RowScope.() -> Unit = {
    Text(
        text = if (upd.state == "ready_to_install") "Installa APK" else "Aggiorna ora",
        fontSize = 12.5.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}

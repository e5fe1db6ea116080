/*
 * Builds a small version badge: when an update is available it shows the latest version marked as
 * available, otherwise the current version.
 */
package it.beltatia.teleion.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding
import it.beltatia.teleion.update.AndroidUpdateSnapshot

/**
 * The text is the dark colour 0xFF111318 when an update is available and JitOrange otherwise. For
 * example, a latest version of 2.1 shows v2.1 disponibile.
 */
internal fun UpdateVersionText(upd: AndroidUpdateSnapshot): @Composable () -> Unit = {
    Text(
        text = if (upd.updateAvailable) "v${upd.latestVersion} disponibile" else "v${upd.currentVersion}",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (upd.updateAvailable) Color(0xFF111318) else JitOrange,
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}

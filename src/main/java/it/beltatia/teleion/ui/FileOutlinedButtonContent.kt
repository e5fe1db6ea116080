/*
 * Builds RowScope content for a "File" button: a folder icon tinted JitOrange, a 6dp gap, then the
 * TextPrimary label, placed in that order by the enclosing Row.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon's content description is null, so it is treated as decorative and accessibility
 * services read only the "File" text.
 */
@Composable
internal fun FileOutlinedButtonContent(): (@Composable (RowScope.() -> Unit)) = {
    Icon(
        Icons.Default.Folder,
        null,
        Modifier.size(17.dp),
        tint = JitOrange
    )
    Spacer(Modifier.width(6.dp))
    Text("File", color = TextPrimary)
}

/*
 * RowScope content lambda for the Wake-on-LAN button: a 16 dp power icon, a 4 dp gap, then the 12
 * sp label "Wake-on-LAN".
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope

/**
 * Icon and text both use JitOrange; the icon's null description leaves the text as the only label
 * read aloud.
 */
internal val WakeOnLanButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.PowerSettingsNew, null, modifier = Modifier.size(16.dp), tint = JitOrange); Spacer(Modifier.width(4.dp)); Text("Wake-on-LAN", color = JitOrange, fontSize = 12.sp) }

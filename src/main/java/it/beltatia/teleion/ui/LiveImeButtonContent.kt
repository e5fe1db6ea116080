/*
 * RowScope content lambda for the live IME button: a 16 dp keyboard icon, a 4 dp gap, then the
 * extra-bold 11.5 sp label "IME".
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope

/**
 * Unlike the exit and Wake-on-LAN contents, the icon keeps the description "Apri tastiera", so
 * screen readers announce it alongside the terse "IME" text.
 */
internal val LiveImeButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Keyboard, contentDescription = "Apri tastiera", modifier = Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("IME", fontSize = 11.5.sp, fontWeight = FontWeight.ExtraBold) }

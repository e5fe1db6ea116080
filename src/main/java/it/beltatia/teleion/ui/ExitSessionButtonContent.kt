/*
 * RowScope content lambda for the exit-session button: a 15 dp close icon, a 3 dp gap, then the
 * bold 12 sp label "Esci".
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope

/**
 * The icon has a null content description, so accessibility services skip it and read only the
 * "Esci" text beside it.
 */
internal val ExitSessionButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Close, null, modifier = Modifier.size(15.dp)); Spacer(Modifier.width(3.dp)); Text("Esci", fontSize = 12.sp, fontWeight = FontWeight.Bold) }

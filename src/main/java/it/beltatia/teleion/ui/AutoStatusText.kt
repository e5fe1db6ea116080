/*
 * Provides a small bold "Auto" badge text, colored OnlineGreen, as a composable slot with no
 * receiver.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The padding sits on the Text's own modifier, so the 7dp by 2dp inset counts toward the label's
 * measured size.
 */
@Composable
internal fun AutoStatusText(): (@Composable () -> Unit) = { Text(
    "Auto",
    modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
    color = OnlineGreen,
    fontSize = 10.5.sp,
    fontWeight = FontWeight.Bold
) }

/*
 * Wraps a plain string as a composable label slot for one quality option.
 */
package it.beltatia.teleion.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun QualityOptionLabel(lbl: String): @Composable () -> Unit = {
    Text(lbl)
}

/*
 * Composable icon lambda drawing a back arrow tinted TextPrimary, with "Indietro" as its
 * accessibility description.
 */
package it.beltatia.teleion.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val FileBrowserBackIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, contentDescription = "Indietro", tint = TextPrimary) }

/*
 * Composable icon lambda drawing the upload icon tinted JitOrange, described as "Carica file su
 * PC" for accessibility.
 */
package it.beltatia.teleion.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val FileBrowserUploadIcon: @Composable () -> Unit = { Icon(Icons.Default.Upload, contentDescription = "Carica file su PC", tint = JitOrange) }

/*
 * Composable icon lambda drawing the create-new-folder icon tinted TextPrimary, described as
 * "Nuova cartella" for accessibility services.
 */
package it.beltatia.teleion.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val FileBrowserNewFolderIcon: @Composable () -> Unit = { Icon(Icons.Default.CreateNewFolder, contentDescription = "Nuova cartella", tint = TextPrimary) }

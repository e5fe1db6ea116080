/*
 * Stored composable lambda drawing the History icon, labelled "Interventi" for accessibility,
 * usable as a title slot.
 */
package it.beltatia.teleion.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val AuditLogTitleIcon: @Composable () -> Unit = { Icon(Icons.Default.History, contentDescription = "Interventi") }

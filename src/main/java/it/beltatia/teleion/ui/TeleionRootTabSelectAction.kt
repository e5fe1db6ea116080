/*
 * Callback that selects the tab at index 0 by setting selectedTab.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableIntState

internal class TeleionRootTabSelectAction(private val selectedTab: MutableIntState) : () -> Unit {
    override fun invoke() {
        selectedTab.intValue = 0
    }
}

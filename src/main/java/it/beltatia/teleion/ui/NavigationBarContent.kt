/*
 * Draws a four-item Material 3 bottom navigation bar driven by one shared MutableIntState. Each
 * item reads the index to decide whether it is selected and writes its own index on click. Because
 * of this, the caller's state and the bar always stay in step.
 */
package it.beltatia.teleion.ui

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp

/**
 * The caller owns selectedTab; values outside 0..3 leave no item shown as selected.
 */
internal class NavigationBarContent(private val selectedTab: MutableIntState) {
    @Composable
    operator fun invoke() {
        NavigationBar(
            containerColor = TopBarDark,
            tonalElevation = 0.dp
        ) {
            // One color set is built per composition and shared by all four items, so selected and
            // unselected styling match across tabs.
            val colors = NavigationBarItemDefaults.colors(
                selectedIconColor = JitOrange,
                selectedTextColor = JitOrange,
                indicatorColor = JitNavy.copy(alpha = 0.55f),
                unselectedIconColor = TextMuted,
                unselectedTextColor = TextMuted
            )
            // Indices are fixed: 0 home, 1 contacts, 2 audit log, 3 settings; icons and labels
            // come from NavigationTabSlots.
            NavigationBarItem(
                selected = selectedTab.intValue == 0,
                onClick = { selectedTab.intValue = 0 },
                icon = NavigationTabSlots.homeIcon,
                label = NavigationTabSlots.homeLabel,
                colors = colors
            )
            NavigationBarItem(
                selected = selectedTab.intValue == 1,
                onClick = { selectedTab.intValue = 1 },
                icon = NavigationTabSlots.contactsIcon,
                label = NavigationTabSlots.contactsLabel,
                colors = colors
            )
            NavigationBarItem(
                selected = selectedTab.intValue == 2,
                onClick = { selectedTab.intValue = 2 },
                icon = NavigationTabSlots.auditLogIcon,
                label = NavigationTabSlots.auditLogLabel,
                colors = colors
            )
            NavigationBarItem(
                selected = selectedTab.intValue == 3,
                onClick = { selectedTab.intValue = 3 },
                icon = NavigationTabSlots.settingsIcon,
                label = NavigationTabSlots.settingsLabel,
                colors = colors
            )
        }
    }
}

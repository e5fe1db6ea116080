package it.beltatia.teleion.ui

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp

/**
 * Bottom bar with four tabs tied to selectedTab; each item writes and compares its own fixed
 * index, 0 to 3.
 */
internal class NavigationBarContent(private val selectedTab: MutableIntState) {
    @Composable
    operator fun invoke() {
        NavigationBar(
            containerColor = TopBarDark,
            tonalElevation = 0.dp
        ) {
            // One color set is built here and passed to every item, so all four tabs share the
            // same selected and unselected look.
            val colors = NavigationBarItemDefaults.colors(
                selectedIconColor = JitOrange,
                selectedTextColor = JitOrange,
                indicatorColor = JitNavy.copy(alpha = 0.55f),
                unselectedIconColor = TextMuted,
                unselectedTextColor = TextMuted
            )
            // A selectedTab value outside 0..3 highlights no item.
            NavigationBarItem(
                selected = selectedTab.intValue == 0,
                onClick = { selectedTab.intValue = 0 },
                icon = ComposableSingletonsTeleionAndroidAppKt.lambda4,
                label = ComposableSingletonsTeleionAndroidAppKt.lambda5,
                colors = colors
            )
            NavigationBarItem(
                selected = selectedTab.intValue == 1,
                onClick = { selectedTab.intValue = 1 },
                icon = ComposableSingletonsTeleionAndroidAppKt.lambda6,
                label = ComposableSingletonsTeleionAndroidAppKt.lambda7,
                colors = colors
            )
            NavigationBarItem(
                selected = selectedTab.intValue == 2,
                onClick = { selectedTab.intValue = 2 },
                icon = ComposableSingletonsTeleionAndroidAppKt.lambda8,
                label = ComposableSingletonsTeleionAndroidAppKt.lambda9,
                colors = colors
            )
            NavigationBarItem(
                selected = selectedTab.intValue == 3,
                onClick = { selectedTab.intValue = 3 },
                icon = ComposableSingletonsTeleionAndroidAppKt.lambda10,
                label = ComposableSingletonsTeleionAndroidAppKt.lambda11,
                colors = colors
            )
        }
    }
}

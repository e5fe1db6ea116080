/*
 * Builds the main screen column inside the given padding. From the top, it stacks an optional
 * update strip, a card for the active host session, the outgoing-request and update dialogs, and
 * then the body of the selected tab. Each block depends on state read during recomposition: the
 * AndroidUiState fields, the showUpdateDialog flag and the selectedTab index, which are shared
 * mutable state that other handlers may also change. The engine and platform callbacks are only
 * passed down to the child composables.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import it.beltatia.teleion.protocol.AndroidUiState
import it.beltatia.teleion.protocol.TeleionClientEngine
import it.beltatia.teleion.update.AndroidUpdateSnapshot

import java.io.File

internal class TeleionAndroidRootContent(
    private val showUpdateStrip: Boolean,
    private val state: AndroidUiState,
    private val engine: TeleionClientEngine,
    private val onInstallVerifiedApk: (String) -> Unit,
    private val onCopyText: (String, String) -> Unit,
    private val onShareCsvFile: (File) -> Unit,
    private val isAccessibilityEnabled: Boolean,
    private val onOpenAccessibilitySettings: () -> Unit,
    private val upd: AndroidUpdateSnapshot,
    private val updateBannerDismissed: MutableState<Boolean>,
    private val onDisconnectHostSession: (String) -> Unit,
    private val showUpdateDialog: MutableState<Boolean>,
    private val selectedTab: MutableIntState,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Whether the strip shows is decided by the caller through showUpdateStrip; the banner
            // gets the dismissed flag, the snapshot and the install callback.
            if (showUpdateStrip) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(0.5.dp, JitOrange.copy(alpha = 0.55f)),
                    color = JitNavy,
                ) {
                    updateBannerContent(upd, updateBannerDismissed, onInstallVerifiedApk, engine)
                }
            }
            // Copying activeHostSession into a local lets the null check smart-cast hs, which a
            // direct property read could not guarantee.
            val hs = state.activeHostSession
            if (hs != null) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                        .border(1.dp, DangerRed.copy(alpha = 0.55f), RoundedCornerShape(10.dp)),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFF10271B),
                ) {
                    // HostSessionCardContent is built and then invoked at once with the trailing
                    // ().
                    HostSessionCardContent(hs, onDisconnectHostSession, engine)()
                }
            }
            // The outgoing dialog stays composed while a target is pending; HostBackPressed
            // cancels that request through the engine.
            if (state.outgoingPendingTarget != null) {
                OutgoingConnectionAuthDialog(state, engine)
            }
            if (showUpdateDialog.value) {
                // remember keeps one dismiss lambda across recompositions while the dialog is
                // shown, so the dialog does not receive a new callback each time.
                val onDismiss = remember { { showUpdateDialog.value = false } }
                AndroidUpdateModalDialog(state, engine, onInstallVerifiedApk, onDismiss)
            }
            // Tab indexes are 0 home, 1 contacts, 2 audit log and 3 settings; any other value
            // shows no body, leaving only the blocks above.
            when (selectedTab.intValue) {
                0 -> {
                    HomeTabContent(
                        state,
                        engine,
                        onCopyText,
                    )
                }
                1 -> {
                    ContactsTabContent(state, engine)
                }
                2 -> {
                    AuditLogTabContent(state, engine, onShareCsvFile)
                }
                3 -> {
                    SettingsTabContent(
                        state,
                        engine,
                        onInstallVerifiedApk,
                        isAccessibilityEnabled,
                        onOpenAccessibilitySettings,
                    )
                }
                else -> {}
            }
        }
    }
}

/*
 * Runs a full viewer session inside MainActivity against a host engine over a relay stub, with a
 * Robolectric accessibility service receiving the host's input. The test waits for both engines to
 * register, asks for a desktop session and grants consent on the host. It then checks the session
 * screen through recreation, the live key strip and the exit flow. The host engine is built
 * outside the activity, so it is shut down by hand afterwards.
 */
package it.beltatia.teleion

import android.content.Intent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.beltatia.teleion.protocol.TeleionClientEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import relay.TeleionRelayStub

/** The viewer's session screen in MainActivity: kept across recreation, key strip to the host, Back and exit confirm. */
@RunWith(AndroidJUnit4::class)
class SessionScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun keyStripReachesTheHostAndExitAsksFirst() {
        TeleionRelayStub().start().use { relay ->
            val host = newEngine(relay.wsUrl)
            val service = Robolectric.setupService(TeleionAccessibilityService::class.java)
            // A focused editable node is set as the active window's root, so the host has a field
            // to deliver keys to.
            val field = AccessibilityNodeInfo.obtain().apply {
                isEditable = true
                isFocused = true
            }
            shadowOf(service).setRootInActiveWindow(field)
            val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra(MainActivity.EXTRA_RELAY_URL, relay.wsUrl)
            ActivityScenario.launch<MainActivity>(intent).use { scenario ->
                lateinit var viewer: TeleionClientEngine
                scenario.onActivity { viewer = it.engine }
                waitUntil("registered") { viewer.state.value.relayConnected && host.state.value.relayConnected }
                viewer.connectToRemote(host.state.value.ownId, "desktop")
                waitUntil("consent") { host.state.value.incomingRequest != null }
                host.respondToIncoming(true)
                // Compose's own wait allows up to 10 s for the session screen's Esci button to be
                // composed.
                rule.waitUntil(10_000) { rule.onAllNodes(hasText("Esci")).fetchSemanticsNodes().isNotEmpty() }

                // A configuration change keeps the one engine, and so the session on screen.
                scenario.recreate()
                // recreate destroys and rebuilds the activity, and the engine must be the very
                // same instance afterwards.
                scenario.onActivity { assertSame(viewer, it.engine) }
                rule.onNode(hasClickAction() and hasText("Esci")).assertExists()

                rule.onNodeWithContentDescription("Tastiera Live").performClick()
                // Invio on the key strip must reach the host as an IME enter on the focused field.
                rule.onNode(hasClickAction() and hasText("Invio")).performScrollTo().performClick()
                waitUntil("enter on host") { shadowOf(field).performedActions.isNotEmpty() }
                assertEquals(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id, shadowOf(field).performedActions[0])

                // Back shows the exit confirmation; Rimani connesso closes it and leaves the
                // session running.
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                rule.onNodeWithText("Rimani connesso").performClick()
                rule.onNodeWithText("Terminare la sessione remota?").assertDoesNotExist()
                rule.onNode(hasClickAction() and hasText("Esci")).performClick()
                // Disconnetti in the confirmation ends the session on both sides and returns to
                // Home.
                rule.onNode(hasClickAction() and hasText("Disconnetti")).performClick()
                waitUntil("host ended") { host.state.value.activeHostSession == null }
                rule.onNode(hasClickAction() and hasText("Home")).assertExists()
            }
            host.shutdown()
        }
    }
}

/*
 * Launches MainActivity with no reachable relay and checks that the own ID is shown in three
 * groups of three digits. It also checks that each bottom tab becomes selected and shows its own
 * marker control.
 */
package it.beltatia.teleion

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun startShowsOwnIdAndSwitchesTabs() {
        // A closed loopback port: the app starts without reaching any relay.
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_RELAY_URL, "ws://127.0.0.2:9/ws")
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            var ownId = ""
            // The ID is read on the main thread through onActivity and checked outside it.
            scenario.onActivity { ownId = it.engine.state.value.ownFormattedId }
            assertTrue(ownId, Regex("\\d{3} \\d{3} \\d{3}").matches(ownId))
            // Any number of nodes may show the ID, but at least one must.
            rule.onAllNodes(hasText(ownId)).fetchSemanticsNodes().also { assertTrue(it.isNotEmpty()) }

            // Tabs are matched by being clickable as well as by text, so a plain label with the
            // same text elsewhere is not picked up.
            fun tab(label: String) = rule.onNode(hasClickAction() and hasText(label))
            tab("Contatti").performClick().assertIsSelected()
            rule.onNodeWithText("Aggiungi / Aggiorna").assertExists()
            tab("Interventi").performClick().assertIsSelected()
            rule.onNodeWithText("Esporta CSV").assertExists()
            tab("Impostazioni").performClick().assertIsSelected()
            rule.onNodeWithText("Salva impostazioni").assertExists()
            // Back on Home, the Connetti button is the marker.
            tab("Home").performClick().assertIsSelected()
            rule.onNode(hasClickAction() and hasText("Connetti")).assertExists()
        }
    }
}

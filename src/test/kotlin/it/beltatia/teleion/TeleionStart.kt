package it.beltatia.teleion

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start under Robolectric (README): launches MainActivity, prints what the screen shows
 * whenever it changes, and stays up for -Dteleion.seconds. -Dteleion.relay points it at a relay;
 * -Dteleion.unattended=PASSWORD lets it host, -Dteleion.connect=ID (-Dteleion.password) connects it.
 * Not a test: surefire runs it only when named with -Dtest=TeleionStart.
 */
@RunWith(AndroidJUnit4::class)
class TeleionStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val seconds = System.getProperty("teleion.seconds", "30").toLong()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("teleion.relay")?.takeIf { it.isNotBlank() }?.let { intent.putExtra(MainActivity.EXTRA_RELAY_URL, it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Optional: this run hosts with an unattended password, or connects to another run's ID.
            scenario.onActivity { activity ->
                System.getProperty("teleion.unattended")?.let { activity.engine.configureUnattended(true, it) }
                System.getProperty("teleion.connect")?.let { target ->
                    Thread {
                        waitUntil("relay", 30_000) { activity.engine.state.value.relayConnected }
                        activity.engine.connectToRemote(target, "desktop", System.getProperty("teleion.password"))
                    }.start()
                }
            }
            val end = System.currentTimeMillis() + seconds * 1000
            var last = ""
            while (System.currentTimeMillis() < end) {
                rule.waitForIdle()
                val screen = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
                    .flatMap { texts(it) }.joinToString("\n")
                if (screen != last) {
                    println("──── screen ────\n$screen")
                    last = screen
                }
                Thread.sleep(500)
            }
        }
    }

    private fun texts(node: SemanticsNode): List<String> {
        val own = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" })
        return own + node.children.flatMap { texts(it) }
    }
}

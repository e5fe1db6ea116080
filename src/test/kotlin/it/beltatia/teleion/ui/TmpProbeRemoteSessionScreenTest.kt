package it.beltatia.teleion.ui

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.activity.compose.setContent
import androidx.test.core.app.ActivityScenario
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import it.beltatia.teleion.MainActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.geometry.Offset
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.beltatia.teleion.newEngine
import it.beltatia.teleion.protocol.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TmpProbeRemoteSessionScreenTest {
    init { androidx.test.espresso.IdlingPolicies.setMasterPolicyTimeout(8, java.util.concurrent.TimeUnit.SECONDS) }
    @get:Rule val rule = createEmptyComposeRule()
    private fun show(c: @Composable () -> Unit): ActivityScenario<MainActivity> {
        val i = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra(MainActivity.EXTRA_RELAY_URL, "ws://127.0.0.2:9/ws")
        val sc = ActivityScenario.launch<MainActivity>(i)
        sc.onActivity { it.setContent { c() } }
        return sc
    }

    private fun session(mode: String, bmp: Bitmap? = null) = ActiveSessionState(
        sessionId = "s1", role = "viewer", peerId = "123456789", peerFormattedId = "123 456 789", peerAlias = "pc",
        peerDisplayName = "Ufficio", peerFingerprint = "x", mode = mode, permissions = SessionPermissionsModel(),
        monitors = listOf(MonitorInfo(0, "Display 1", 0, 0, 1920, 1080, true)),
        latestFrameBitmap = bmp, frameWidth = bmp?.width ?: 0, frameHeight = bmp?.height ?: 0, cursorVisible = true,
        chatMessages = listOf(ChatItem("m", "a", "Mario", "ciao", 0)),
        remoteDirectory = RemoteDirectoryState("C:/x", "C:/", listOf(RemoteFileEntry("doc.txt", "C:/x/doc.txt", false, false, 2048), RemoteFileEntry("sub", "C:/x/sub", true, false, 0)), false),
        lastTransferNotice = "Scaricato doc.txt",
    )

    @Test
    fun desktop() {
        val engine = newEngine()
        val bmp = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888)
        show { RemoteSessionScreen(session("desktop", bmp), AndroidUiState(latestRemoteClipboard = "clip"), engine, { _, _ -> }, { "" }, {}) }
        rule.onNodeWithText("Appunti remoti: clip").assertExists()
        rule.onNodeWithTag("remoteStage").performTouchInput { pinch(center - Offset(10f, 0f), center - Offset(100f, 0f), center + Offset(10f, 0f), center + Offset(100f, 0f)) }
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Tastiera Live").performClick()
        rule.onNodeWithText("Alt+F4").performScrollTo().assertExists()
        rule.onNodeWithText("\\").performScrollTo().assertExists()
        rule.onNodeWithText("IME").assertExists()
        rule.onNodeWithTag("toolbarStageMode").performScrollTo().performClick()
        rule.onNodeWithText("Clic destro").assertExists()
        rule.onNodeWithText("Esci").performClick()
        rule.onNodeWithText("Terminare la sessione remota?").assertExists()
        rule.onNodeWithText("Disconnetti").performClick()
        rule.onNodeWithText("Terminare la sessione remota?").assertDoesNotExist()
    }

    @Test
    fun chat() {
        val engine = newEngine()
        show { RemoteSessionScreen(session("desktop"), AndroidUiState(), engine, { _, _ -> }, { "" }, {}) }
        rule.onNodeWithContentDescription("Chat").performScrollTo().performClick()
        rule.onNodeWithText("Mario: ciao").assertExists()
        rule.onNodeWithText("Chiudi").performClick()
    }

    @Test
    fun files() {
        val engine = newEngine()
        show { RemoteSessionScreen(session("files"), AndroidUiState(), engine, { _, _ -> }, { "" }, {}) }
        rule.onNodeWithText("doc.txt").assertExists()
        rule.onNodeWithText("2.0 KB").assertExists()
        rule.onNodeWithText("Scaricato doc.txt").assertExists()
        rule.onNodeWithContentDescription("Nuova cartella").performClick()
        rule.onNodeWithText("Nome cartella").assertExists()
    }
}

package it.beltatia.teleion

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.beltatia.teleion.crypto.TeleionDeviceIdentity
import it.beltatia.teleion.protocol.TeleionClientEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Two devices, each with its own folder, through the relay stand-in: presence, connect, consent, unattended, end. */
@RunWith(AndroidJUnit4::class)
class ConnectionTest : TwoDevicesThroughRelay() {
    @get:Rule
    val rule = createEmptyComposeRule()


    @Before
    fun registered() = waitUntil("both registered") { viewer.state.value.relayConnected && host.state.value.relayConnected }

    private val hostId get() = host.state.value.ownId

    private fun connectByConsent(mode: String = "desktop") {
        viewer.connectToRemote(host.state.value.ownFormattedId, mode)
        assertEquals(hostId, viewer.state.value.outgoingPendingTarget)
        waitUntil("consent dialog") { host.state.value.incomingRequest != null }
        assertEquals(viewer.state.value.ownId, host.state.value.incomingRequest!!.viewerId)
        host.respondToIncoming(true, mode = mode)
        waitUntil("viewer session") { viewer.state.value.activeViewerSession != null }
    }

    @Test
    fun presenceMarksAContactOnline() {
        assertEquals("Connesso alla rete Teleion", viewer.state.value.statusText)
        viewer.addOrUpdateContact(hostId, "Host", "", "")
        waitUntil("online dot", 10_000) { viewer.state.value.peerOnlineMap[hostId] == true }
    }

    @Test
    fun consentStartsTheSessionOnBothSidesAndViewerDisconnectEndsIt() {
        connectByConsent()
        val v = viewer.state.value.activeViewerSession!!
        val h = host.state.value.activeHostSession!!
        assertEquals(v.sessionId, h.sessionId)
        assertEquals(hostId, v.peerId)
        assertEquals(TeleionDeviceIdentity.computeFingerprintFromSpki(host.identity.publicKeySpkiBase64), v.peerFingerprint)
        assertNull(viewer.state.value.outgoingPendingTarget)
        assertEquals(hostId, viewer.state.value.recents.first().id)

        viewer.disconnectSession(v.sessionId)
        waitUntil("host ended") { host.state.value.activeHostSession == null }
        assertNull(viewer.state.value.activeViewerSession)
        waitUntil("audit on both") { viewer.state.value.auditEntries.size == 1 && host.state.value.auditEntries.size == 1 }
        assertEquals("outgoing", viewer.state.value.auditEntries[0].direction)
        assertEquals("incoming", host.state.value.auditEntries[0].direction)
    }

    @Test
    fun hostDisconnectEndsTheViewerSession() {
        connectByConsent()
        host.disconnectSession(host.state.value.activeHostSession!!.sessionId)
        waitUntil("viewer ended") { viewer.state.value.activeViewerSession == null }
    }

    @Test
    fun unattendedPasswordConnectsWithoutDialogAndIsRememberedAfterLogin() {
        host.configureUnattended(true, "pass-1234")
        waitUntil("unattended on") { host.state.value.unattendedEnabled }
        viewer.connectToRemote(hostId, "desktop", "pass-1234", remember = true)
        waitUntil("unattended session") { viewer.state.value.activeViewerSession != null }
        assertNull(host.state.value.incomingRequest)
        assertTrue(host.state.value.activeHostSession!!.wasUnattended)
        waitUntil("password remembered") { hostId in viewer.state.value.savedPasswordTargets }
    }

    @Test
    fun wrongPasswordIsAnAuthFailureAndForgetThenRetryAsksConsent() {
        host.configureUnattended(true, "pass-1234")
        waitUntil("unattended on") { host.state.value.unattendedEnabled }
        viewer.addOrUpdateContact(hostId, "Host", "", "sbagliata")
        waitUntil("saved") { hostId in viewer.state.value.savedPasswordTargets }
        viewer.connectToRemote(hostId, "desktop")
        assertTrue(viewer.state.value.outgoingUsedSavedPassword)
        waitUntil("auth failed") { viewer.state.value.outgoingAuthFailed }
        assertEquals("Password errata: accesso negato.", viewer.state.value.outgoingError)
        assertNull(host.state.value.activeHostSession)

        viewer.forgetRemotePassword(hostId)
        viewer.connectToRemote(hostId, "desktop", null, false, true)
        assertFalse(hostId in viewer.state.value.savedPasswordTargets)
        waitUntil("consent dialog") { host.state.value.incomingRequest != null }
    }

    @Test
    fun declineIsReportedToTheViewer() {
        viewer.connectToRemote(hostId, "files")
        waitUntil("consent dialog") { host.state.value.incomingRequest != null }
        assertEquals("files", host.state.value.incomingRequest!!.requestedMode)
        host.respondToIncoming(false)
        waitUntil("declined") { viewer.state.value.outgoingError == "Richiesta rifiutata dal dispositivo remoto." }
        assertNull(host.state.value.incomingRequest)
    }

    @Test
    fun cancelWithdrawsTheRequestFromTheHost() {
        viewer.connectToRemote(hostId, "desktop")
        waitUntil("consent dialog") { host.state.value.incomingRequest != null }
        viewer.cancelOutgoingRequest()
        assertNull(viewer.state.value.outgoingPendingTarget)
        waitUntil("withdrawn") { host.state.value.incomingRequest == null }
    }

    // At 320 dp Robolectric measures a dialog window at one width only; wider, it alternates two
    // widths, and a dialog holding a text field (the chat) never goes idle.
    @Config(qualifiers = "w320dp-h900dp")
    @Test
    fun hostScreenShowsConsentBannerChatAndBackConfirm() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra(MainActivity.EXTRA_RELAY_URL, relay.wsUrl)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            lateinit var screenHost: TeleionClientEngine
            scenario.onActivity { screenHost = it.engine }
            waitUntil("registered") { screenHost.state.value.relayConnected }
            viewer.connectToRemote(screenHost.state.value.ownId, "desktop")
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Accetta")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Accetta").performClick()
            waitUntil("viewer session") { viewer.state.value.activeViewerSession != null }
            rule.onNodeWithText("● SESSIONE HOST ATTIVA", substring = true).assertExists()

            // The host reads the viewer's chat and answers from its banner.
            viewer.sendChatMessage("Buongiorno")
            rule.onNode(hasClickAction() and hasText("Chat")).performClick()
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("Buongiorno", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("chatInput").performTextInput("Salve")
            rule.onNodeWithText("Invia").performClick()
            waitUntil("answer on viewer") { viewer.state.value.activeViewerSession!!.chatMessages.map { it.text } == listOf("Buongiorno", "Salve") }
            rule.onNodeWithText("Chiudi").performClick()

            // The privacy shield is a window of its own, so the window capture leaves it out.
            viewer.setRemotePrivacy(true)
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("Schermo privacy attivo")).fetchSemanticsNodes().isNotEmpty() }
            val banner = hasAnyDescendant(hasText("● SESSIONE HOST ATTIVA", substring = true))
            rule.onNode(isRoot() and banner and hasAnyDescendant(hasText("Schermo privacy attivo"))).assertDoesNotExist()

            rule.onNode(hasClickAction() and hasText("Contatti")).performClick()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNode(hasClickAction() and hasText("Home")).assertIsSelected()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("Continua a controllare").performClick()
            rule.onNodeWithText("Continua a controllare").assertDoesNotExist()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("Disconnect").performClick()
            waitUntil("viewer ended") { viewer.state.value.activeViewerSession == null }
            rule.onNodeWithText("● SESSIONE HOST ATTIVA", substring = true).assertDoesNotExist()
        }
    }

    @Test
    fun offlineTargetShowsAnError() {
        viewer.connectToRemote("111 222 333", "desktop")
        waitUntil("offline") { viewer.state.value.outgoingError == "Dispositivo remoto offline o non raggiungibile." }
    }
}

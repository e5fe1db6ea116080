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
import it.beltatia.teleion.crypto.TeleionDeviceIdentity
import it.beltatia.teleion.crypto.TeleionKeyStoreProtector
import it.beltatia.teleion.protocol.TeleionClientEngine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import relay.TeleionRelayStub
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Two devices, each with its own folder, through the relay stand-in: presence, connect, consent, unattended, end. */
@RunWith(AndroidJUnit4::class)
class ConnectionTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var relay: TeleionRelayStub
    private lateinit var viewer: TeleionClientEngine
    private lateinit var host: TeleionClientEngine

    @Before
    fun start() {
        relay = TeleionRelayStub().start()
        viewer = newEngine(relay.wsUrl)
        host = newEngine(relay.wsUrl)
        waitUntil("both registered") { viewer.state.value.relayConnected && host.state.value.relayConnected }
    }

    @After
    fun stop() {
        viewer.shutdown()
        host.shutdown()
        relay.close()
    }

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

    @Test
    fun hostScreenShowsConsentBannerAndBackConfirm() {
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

    @Test
    fun relayRefusesABadSessionToken() {
        val identity = TeleionDeviceIdentity.loadOrCreate(Files.createTempDirectory("id").toFile(), "x", TeleionKeyStoreProtector.createInMemoryForTesting())
        val inbox = LinkedBlockingQueue<JSONObject>()
        val socket = OkHttpClient().newWebSocket(Request.Builder().url(relay.wsUrl).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = JSONObject(text)
                if (msg.optString("type") == "challenge") {
                    webSocket.send(
                        JSONObject().put("type", "register").put("deviceId", identity.id).put("publicKeySpki", identity.publicKeySpkiBase64)
                            .put("alias", identity.alias).put("displayName", "x")
                            .put("signature", identity.signPayload("teleion-register|${msg.getString("nonce")}|${identity.id}")).toString(),
                    )
                } else {
                    inbox.add(msg)
                }
            }
        })
        assertEquals("registered", inbox.poll(5, TimeUnit.SECONDS)!!.getString("type"))
        connectByConsent()
        val sessionId = viewer.state.value.activeViewerSession!!.sessionId
        socket.send(JSONObject().put("type", "e2e").put("sessionId", sessionId).put("sessionToken", "0".repeat(64)).put("channel", "chat").put("data", "AA==").toString())
        val reply = inbox.poll(5, TimeUnit.SECONDS)!!
        assertEquals("bad_token", reply.getString("code"))
        socket.close(1000, null)
    }
}

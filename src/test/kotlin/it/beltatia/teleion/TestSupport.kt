package it.beltatia.teleion

import androidx.test.core.app.ApplicationProvider
import it.beltatia.teleion.protocol.SessionPermissionsModel
import it.beltatia.teleion.protocol.TeleionClientEngine
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import relay.TeleionRelayStub
import java.io.File
import java.nio.file.Files

/** Polls [condition] until it holds, failing after [timeoutMs]. */
fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** An engine as MainActivity creates it, with its own storage folder (one per simulated device). */
fun newEngine(relayUrl: String = "ws://127.0.0.2:9/ws", dir: File = Files.createTempDirectory("teleion").toFile()) =
    TeleionClientEngine(ApplicationProvider.getApplicationContext(), dir, relayUrl)

/** The viewer asks the host, the host consents with [permissions]; returns once both sessions are live. */
fun connectByConsent(
    viewer: TeleionClientEngine,
    host: TeleionClientEngine,
    mode: String = "desktop",
    permissions: SessionPermissionsModel = SessionPermissionsModel(),
) {
    waitUntil("both registered") { viewer.state.value.relayConnected && host.state.value.relayConnected }
    viewer.connectToRemote(host.state.value.ownId, mode)
    waitUntil("consent") { host.state.value.incomingRequest != null }
    host.respondToIncoming(true, permissions)
    waitUntil("session") { viewer.state.value.activeViewerSession != null && host.state.value.activeHostSession != null }
}

/** Two devices, each with its own folder, and the relay stand-in between them; all closed after each test. */
abstract class TwoDevicesThroughRelay {
    protected lateinit var relay: TeleionRelayStub
    protected lateinit var viewer: TeleionClientEngine
    protected lateinit var host: TeleionClientEngine
    protected val hostDir: File = Files.createTempDirectory("host").toFile()

    @Before
    fun startDevices() {
        relay = TeleionRelayStub().start()
        viewer = newEngine(relay.wsUrl)
        host = newEngine(relay.wsUrl, hostDir)
    }

    @After
    fun stopDevices() {
        viewer.shutdown()
        host.shutdown()
        relay.close()
    }
}

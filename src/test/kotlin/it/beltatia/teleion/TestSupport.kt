package it.beltatia.teleion

import androidx.test.core.app.ApplicationProvider
import it.beltatia.teleion.protocol.TeleionClientEngine
import org.junit.Assert.fail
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

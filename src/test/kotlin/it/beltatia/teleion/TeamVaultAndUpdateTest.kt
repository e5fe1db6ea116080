/*
 * Runs TeleionClientEngine against an in-process TeleionRelayStub to check team-vault sync of
 * contacts and passwords, and the check, download and SHA-256 verification of an app update. Each
 * test opens its own relay inside use and builds engines on fresh temporary folders. Before each
 * assertion it polls state with waitUntil, since the results are expected to appear in state after
 * the calls return.
 */
package it.beltatia.teleion

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.beltatia.teleion.protocol.TeleionClientEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import relay.TeleionRelayStub
import java.io.File
import java.nio.file.Files

/** The team vault and the self-updater against the relay stand-in on 127.0.0.2. */
@RunWith(AndroidJUnit4::class)
class TeamVaultAndUpdateTest {
    private val passphrase = "passphrase-del-team"

    /**
     * The manifest URL uses the relay's port because the stub serves its update routes over HTTP
     * on the same server as the WebSocket.
     */
    private fun updateEngine(relay: TeleionRelayStub) = TeleionClientEngine(
        ApplicationProvider.getApplicationContext(),
        Files.createTempDirectory("teleion").toFile(),
        relay.wsUrl,
        "http://127.0.0.2:${relay.port}/updates/android-latest.json",
    )

    /**
     * Byte i is i truncated to 8 bits, so the content is a repeating 256-byte ramp; the tests only
     * compare bytes and hashes.
     */
    private fun fakeApk(): File = File.createTempFile("teleion", ".apk").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }

    @Test
    fun twoDevicesShareAContactAndItsPasswordThroughTheVault() {
        TeleionRelayStub().start().use { relay ->
            val a = newEngine(relay.wsUrl)
            val b = newEngine(relay.wsUrl)
            a.addOrUpdateContact("123 456 789", "PC Ufficio", "", "segreta")
            // The ID is entered with spaces and must show up in state compacted to nine digits.
            waitUntil("contact on A") { "123456789" in a.state.value.savedPasswordTargets }

            a.configureTeamVault("Team Test", passphrase, true)
            // The stub accepts a vault PUT only at the stored revision + 1, so B reaching 2 means
            // B wrote on top of A's revision 1 in the same vault.
            waitUntil("A synced") { a.state.value.teamVault.lastRevision == 1L }
            b.configureTeamVault("Team Test", passphrase, true)
            waitUntil("B synced") { b.state.value.teamVault.lastRevision == 2L }

            assertEquals("PC Ufficio", b.state.value.contacts.single().displayName)
            // B never had this contact, so its name and password can only have come from A's
            // envelope.
            assertEquals("segreta", b.credentials.tryGetPassword("123456789"))
            assertNull(b.state.value.teamVault.lastSyncError)
            a.shutdown()
            b.shutdown()
        }
    }

    @Test
    fun aWrongPassphraseIsReported() {
        TeleionRelayStub().start().use { relay ->
            val engine = newEngine(relay.wsUrl)
            engine.configureTeamVault("Team Test", passphrase, true)
            waitUntil("synced") { engine.state.value.teamVault.lastRevision == 1L }

            // The vault stays the one configured, while the passphrase kept for it is another.
            engine.credentials.saveTeamVaultPassphrase("passphrase-sbagliata")
            engine.syncTeamVaultNow(true)
            waitUntil("error") { engine.state.value.teamVault.lastSyncError != null }
            // The engine's exact message is compared, so rewording it breaks this test.
            assertEquals("Passphrase del Team Vault errata.", engine.state.value.teamVault.lastSyncError)
            engine.shutdown()
        }
    }

    @Test
    fun aNewerVersionIsDownloadedVerifiedAndReadyToInstall() {
        val apk = fakeApk()
        // The manifest carries these values plus the file's size and SHA-256, hashed from the file
        // on each manifest request.
        TeleionRelayStub(updateApk = apk, updateVersion = "2.6.0", updateVersionCode = 7).start().use { relay ->
            val engine = updateEngine(relay)
            engine.checkForAppUpdates(true)
            waitUntil("available") { engine.state.value.updateStatus.state == "available" }
            assertEquals("2.6.0", engine.state.value.updateStatus.latestVersion)

            engine.requestAndroidUpdateDownload()
            waitUntil("ready") { engine.state.value.updateStatus.state == "ready_to_install" }
            assertArrayEquals(apk.readBytes(), File(engine.state.value.pendingInstallApkPath!!).readBytes())
            engine.shutdown()
        }
    }

    @Test
    fun aFileWhoseHashDoesNotMatchIsRefused() {
        val apk = fakeApk()
        TeleionRelayStub(updateApk = apk, updateVersion = "2.6.0", updateVersionCode = 7).start().use { relay ->
            val engine = updateEngine(relay)
            engine.checkForAppUpdates(true)
            waitUntil("available") { engine.state.value.updateStatus.state == "available" }

            // The file changes after the manifest announced its hash.
            apk.appendBytes(byteArrayOf(1, 2, 3))
            // The stub serves the file as it is now, three bytes longer than the file the hash
            // fetched above describes.
            engine.downloadAndInstallAppUpdate()
            waitUntil("error") { engine.state.value.updateStatus.state == "error" }
            assertNull(engine.state.value.pendingInstallApkPath)
            assertEquals("Impronta SHA-256 dell'APK scaricato non valida!", engine.state.value.toastMessage)
            engine.shutdown()
        }
    }
}

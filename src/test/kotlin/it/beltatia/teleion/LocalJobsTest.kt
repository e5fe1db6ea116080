/*
 * Exercises the engine jobs that run on one device: copying the own ID from the UI, contact
 * editing, Wake-on-LAN over loopback UDP, audit notes and CSV export, and persistence of settings,
 * unattended access and identity across a restart. Some tests drive MainActivity through a Compose
 * rule and read its engine; others build an engine directly with newEngine and shut it down
 * themselves. Changes land asynchronously, so each one is followed by waitUntil on the engine
 * state or its persistence. The restart test also damages the stored workspace and the key store
 * on purpose, to check what still loads.
 */
package it.beltatia.teleion

import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.beltatia.teleion.crypto.AtRestKeyProtector
import it.beltatia.teleion.crypto.TeleionDeviceIdentity
import it.beltatia.teleion.crypto.TeleionKeyStoreProtector
import it.beltatia.teleion.protocol.AndroidSessionAuditEntry
import it.beltatia.teleion.protocol.TeleionClientEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.KeyStoreException
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/** The jobs that need no peer: copy ID, contacts, Wake-on-LAN, audit log, settings, unattended access. */
@RunWith(AndroidJUnit4::class)
class LocalJobsTest {
    /**
     * The rule is empty because ActivityScenario launches the activities; the rule only finds and
     * clicks Compose nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Points the relay at a closed loopback port so the activity starts without a peer.
     */
    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_RELAY_URL, "ws://127.0.0.2:9/ws"),
    )

    /**
     * Builds an outgoing audit entry lasting 90 000 ms, stored as 90 seconds; the CSV test expects
     * this as 90 and 1.50 minutes.
     */
    private fun audit(id: String, name: String, startMs: Long, notes: String = "") = AndroidSessionAuditEntry(
        id, startMs, startMs + 90_000, 90, "outgoing", "123456789", "123 456 789", "pc@teleion", name,
        "Generale", "Tecnico", "987654321", false, notes,
    )

    @Test
    fun copyOwnIdPutsItOnTheClipboard() {
        launch().use { scenario ->
            rule.onNodeWithContentDescription("Copia ID").performClick()
            scenario.onActivity {
                val clip = it.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
                // The clipboard must hold the formatted, grouped ID rather than the raw digits.
                assertEquals(it.engine.state.value.ownFormattedId, clip.getItemAt(0).text.toString())
            }
        }
    }

    @Test
    fun contactsAreAddedWithPasswordFavouritedAndDeleted() {
        val engine = newEngine()
        // An ID of only blanks is refused with a toast, and clearToast sets the message back to
        // null.
        engine.addOrUpdateContact("  ", "Nessuno", "", "")
        assertEquals("Inserisci l'ID del dispositivo.", engine.state.value.toastMessage)
        engine.clearToast()
        assertNull(engine.state.value.toastMessage)

        engine.addOrUpdateContact("123 456 789", "PC Ufficio", "AA:BB:CC:DD:EE:FF", "segreta")
        waitUntil("contact") { engine.state.value.contacts.isNotEmpty() }
        val contact = engine.state.value.contacts.single()
        // The stored ID is the digits with the grouping spaces removed, and the non-blank password
        // marks it as a saved password target.
        assertEquals("123456789", contact.id)
        assertEquals("PC Ufficio", contact.displayName)
        assertTrue("123456789" in engine.state.value.savedPasswordTargets)

        engine.toggleFavorite(contact.id)
        waitUntil("favourite") { contact.id in engine.state.value.favorites }
        engine.deleteContact(contact.id)
        waitUntil("deleted") { engine.state.value.contacts.isEmpty() }
        // Deleting records the contact's effective ID in persistence and also drops it from
        // favourites.
        assertTrue(contact.effectiveContactId() in engine.persistence.deletedContactIds)
        assertFalse(contact.id in engine.state.value.favorites)
        engine.shutdown()
    }

    @Test
    fun wakeOnLanSendsTheMagicPacketAndRefusesABadMac() {
        DatagramSocket(9, InetAddress.getByName("127.0.0.1")).use { socket ->
            socket.soTimeout = 5_000
            val engine = newEngine()
            engine.sendWakeOnLan("123456789", "01-23-45-67-89-AB", "127.0.0.1")
            val packet = DatagramPacket(ByteArray(200), 200)
            socket.receive(packet)
            // Six 0xFF bytes, then the MAC sixteen times.
            val mac = byteArrayOf(0x01, 0x23, 0x45, 0x67, 0x89.toByte(), 0xAB.toByte())
            assertArrayEquals(ByteArray(6) { -1 } + (1..16).fold(ByteArray(0)) { all, _ -> all + mac }, packet.data.copyOf(packet.length))
            waitUntil("sent toast") { engine.state.value.toastMessage?.startsWith("Magic Packet inviato") == true }

            // This MAC has only five groups, so the engine answers with an invalid-MAC toast.
            engine.sendWakeOnLan("123456789", "01:23:45:67:89", "127.0.0.1")
            waitUntil("bad MAC toast") { engine.state.value.toastMessage?.startsWith("Indirizzo MAC non valido") == true }
        }
    }

    @Test
    fun auditNotesAreSavedAndTheCsvIsShared() {
        launch().use { scenario ->
            lateinit var engine: TeleionClientEngine
            scenario.onActivity { engine = it.engine }
            // The old entry's name holds a comma and quotes, to check the CSV escaping below.
            engine.persistence.recordAuditEntry(audit("aud_old", "Vecchio, \"PC\"", 1_000_000))
            engine.persistence.recordAuditEntry(audit("aud_new", "Nuovo", 2_000_000, notes = "già fatto"))
            engine.updateAuditNotes("aud_old", "Riavviato")
            waitUntil("note") { engine.state.value.auditEntries.any { it.notes == "Riavviato" } }
            // The list puts the entry starting at 2 000 000 ms before the one starting at 1 000
            // 000 ms.
            assertEquals(listOf("aud_new", "aud_old"), engine.state.value.auditEntries.map { it.auditId })

            rule.onNode(hasClickAction() and hasText("Interventi")).performClick()
            rule.onNodeWithText("Esporta CSV").performClick()
            scenario.onActivity {
                // Export goes out as a chooser, and its EXTRA_INTENT holds the ACTION_SEND with
                // the CSV type.
                val chooser = shadowOf(it).nextStartedActivity
                val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                assertEquals(Intent.ACTION_SEND, send.action)
                assertEquals("text/csv", send.type)
            }
            val csv = engine.exportAuditCsvFile().readText().lines()
            assertTrue(csv[0].startsWith("AuditId,DataInizioLocale,DataFineLocale,DurataSecondi,DurataMinuti,Direzione"))
            assertTrue(csv[1].startsWith("aud_new,"))
            // The name is quoted with its inner quotes doubled, and the peer ID 987654321 appears
            // grouped. The false flag becomes NO, and the new note is the last field.
            assertTrue(csv[2], csv[2].contains(",\"Vecchio, \"\"PC\"\"\",123 456 789,Tecnico,987 654 321,NO,Riavviato"))
            // 90 000 ms is 90 seconds, and 90 / 60 = 1.50 minutes, written with two decimals.
            assertTrue(csv[2].contains(",90,1.50,outgoing,Generale,"))
        }
    }

    @Test
    fun settingsAndUnattendedAccessSurviveARestart() {
        // A fresh temp directory is shared by both engines, so the second engine reads what the
        // first one saved.
        val dir = Files.createTempDirectory("teleion").toFile()
        val engine = newEngine(dir = dir)
        engine.saveSettings("Banco Prova", "Banco 1", "ws://127.0.0.2:9/ws", "best")
        waitUntil("settings") { engine.state.value.defaultQuality == "best" }
        engine.configureUnattended(true, "pass-1234")
        waitUntil("unattended") { engine.persistence.unattendedHashB64.isNotBlank() }
        val hash = engine.persistence.unattendedHashB64
        // A blank password with unattended access still on keeps the stored hash and confirms with
        // a toast.
        engine.configureUnattended(true, "")
        waitUntil("toast") { engine.state.value.toastMessage == "Accesso non presidiato attivo." }
        assertEquals(hash, engine.persistence.unattendedHashB64)
        engine.addOrUpdateContact("111222333", "Linea 3", "", "pwd")
        waitUntil("contact") { engine.state.value.contacts.isNotEmpty() }
        val ownId = engine.state.value.ownId
        engine.shutdown()

        // A key store that fails while the identity is read keeps the stored identity.
        val identityDir = File(dir, "identity")
        // Through Kotlin delegation, every call goes to the default protector except unwrap, which
        // fails as a busy key store would.
        val busyKeyStore = object : AtRestKeyProtector by TeleionKeyStoreProtector.resolveDefault(identityDir) {
            override fun unwrap(wrapped: ByteArray, aad: String): ByteArray = throw KeyStoreException("busy")
        }
        // loadOrCreate lets the error out rather than making a new identity, and the ownId check
        // below confirms the stored identity is kept.
        assertThrows(KeyStoreException::class.java) { TeleionDeviceIdentity.loadOrCreate(identityDir, customProtector = busyKeyStore) }
        // A recent that is not an object is skipped; the contacts after it still load.
        val workspace = File(dir, "workspace-android.json")
        // Replaces recents with an array holding one string.
        workspace.writeText(JSONObject(workspace.readText()).put("recents", JSONArray().put("rotto")).toString())

        val again = newEngine("ws://127.0.0.2:9/ws", dir).state.value
        assertEquals(ownId, again.ownId)
        // The alias is "Banco Prova" lower-cased with the space removed, plus "@teleion".
        assertEquals("bancoprova@teleion", again.ownAlias)
        assertEquals("Banco 1", again.ownDisplayName)
        assertEquals("best", again.defaultQuality)
        assertTrue(again.unattendedEnabled)
        assertEquals("111222333", again.contacts.single().id)
        assertTrue("111222333" in again.savedPasswordTargets)

        // A legacy identity whose migration cannot be saved is still the one loaded.
        val legacyDir = Files.createTempDirectory("legacy").toFile()
        // A P-256 key pair is written as plain SPKI and PKCS#8 Base64 in an identity.json not
        // wrapped by any protector.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val publicB64 = Base64.getEncoder().encodeToString(keys.public.encoded)
        File(legacyDir, "identity.json").writeText(
            JSONObject().put("publicKeySpkiBase64", publicB64)
                .put("privateKeyPkcs8Base64", Base64.getEncoder().encodeToString(keys.private.encoded)).toString(),
        )
        // Every wrap fails, so the migrated identity cannot be written back.
        val fullDisk = object : AtRestKeyProtector by TeleionKeyStoreProtector.resolveDefault(legacyDir) {
            override fun wrap(plaintext: ByteArray, aad: String): ByteArray = throw IOException("disco pieno")
        }
        // The loaded ID still equals the one computed from the public key's SPKI.
        assertEquals(TeleionDeviceIdentity.computeIdFromSpki(publicB64), TeleionDeviceIdentity.loadOrCreate(legacyDir, customProtector = fullDisk).id)
    }

    @Test
    fun accessibilityCardFollowsTheServiceAndOpensItsSettings() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // This enabled-services value does not name TeleionAccessibilityService, so the card
        // starts as Disattivato.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "$context.packageName/.Other")
        launch().use { scenario ->
            rule.onNode(hasClickAction() and hasText("Impostazioni")).performClick()
            rule.onNodeWithText("Disattivato").assertExists()
            Settings.Secure.putString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "${context.packageName}/${TeleionAccessibilityService::class.java.name}",
            )
            // Pausing and resuming the activity makes the card read the new setting and show
            // Attivo.
            scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
            scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
            rule.onNodeWithText("Attivo").assertExists()
            rule.onNode(hasClickAction() and hasText("Gestisci Servizio Accessibilità Android")).performScrollTo().performClick()
            // The manage button opens the system accessibility settings screen.
            scenario.onActivity { assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(it).nextStartedActivity.action) }
        }
    }
}

/*
 * Drives the files mode of a viewer session against a host whose shared folder is the root the
 * viewer browses. It covers listing, folder creation, a byte-exact upload and download, and
 * refusal of a path that climbs out. Both engines come from TwoDevicesThroughRelay, and each step
 * waits on the viewer's state until the host's answer lands there.
 */
package it.beltatia.teleion

import androidx.test.ext.junit.runners.AndroidJUnit4
import it.beltatia.teleion.protocol.ByteStreamSupplier
import it.beltatia.teleion.protocol.SessionPermissionsModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** Files mode between two devices through the relay stand-in. */
@RunWith(AndroidJUnit4::class)
class FilesTest : TwoDevicesThroughRelay() {
    /**
     * These are getters, not stored values, so each waitUntil poll reads the newest session state;
     * they throw while no viewer session is active.
     */
    private val dir get() = viewer.state.value.activeViewerSession!!.remoteDirectory
    private val notice get() = viewer.state.value.activeViewerSession!!.lastTransferNotice

    @Test
    fun browseCreateUploadDownloadAndRefuseAnEscape() {
        File(hostDir, "shared/Report").mkdirs()
        File(hostDir, "shared/Report/log.txt").writeText("riga 1")
        connectByConsent(viewer, host, "files")
        assertEquals("files", viewer.state.value.activeViewerSession!!.mode)

        viewer.requestRemoteDirectory("@desktop")
        waitUntil("root listing") { dir.entries.isNotEmpty() && !dir.loading }
        assertEquals("/", dir.currentPath)
        assertNull(dir.parentPath)
        assertEquals(listOf("Report"), dir.entries.map { it.name })

        viewer.requestRemoteDirectory("Report")
        waitUntil("folder listing") { dir.currentPath == "Report" }
        assertEquals("/", dir.parentPath)
        // "riga 1" is six bytes, the size the host reports for log.txt.
        assertEquals(6L, dir.entries.single().sizeBytes)

        viewer.createRemoteFolder("Nuova")
        waitUntil("folder created") { dir.entries.any { it.name == "Nuova" && it.isDirectory } }
        assertEquals(true, File(hostDir, "shared/Report/Nuova").isDirectory)

        // A 150 000-byte payload with varying content is compared byte for byte on the host's
        // disk, and again after the round trip to the viewer's downloads folder.
        val upload = ByteArray(150_000) { (it % 251).toByte() }
        viewer.uploadLocalFile("Report", "dati.bin", ByteStreamSupplier(upload))
        waitUntil("uploaded") { notice == "Caricato sul dispositivo: dati.bin" }
        assertArrayEquals(upload, File(hostDir, "shared/Report/dati.bin").readBytes())

        viewer.downloadRemoteFile(dir.entries.first { it.name == "dati.bin" })
        waitUntil("downloaded") { notice == "Scaricato in Download: dati.bin" }
        assertArrayEquals(upload, File(viewer.downloadsDir(), "dati.bin").readBytes())

        viewer.requestRemoteDirectory("../../identity")
        waitUntil("refused") { notice?.startsWith("Rifiutato: Accesso negato fuori dalla cartella sicura") == true }
    }

    @Test
    fun hostRefusesFilesWhenTheSwitchIsOff() {
        connectByConsent(viewer, host, "files", SessionPermissionsModel(allowFileTransfer = false))
        viewer.switchViewerMode("files")
        // This is asserted straight after the call with no wait, so switchViewerMode sets the
        // toast synchronously.
        assertEquals("Trasferimento file non consentito in questa sessione.", viewer.state.value.toastMessage)
    }
}

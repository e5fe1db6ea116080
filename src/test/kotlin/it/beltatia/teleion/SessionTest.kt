/*
 * Each test starts from a consented session set up in @Before and checks one part of it end to
 * end. The parts are host frames reaching the viewer, and content equality and tamper handling of
 * TDF2 packets. They also cover pointer, text and key input landing on the host's accessibility
 * service, and input being dropped when the permission is off. The session controls, clipboard,
 * chat and annotations are checked going both ways. Checks poll the two engines' state with
 * waitUntil, since messages cross the relay.
 */
package it.beltatia.teleion

import android.accessibilityservice.GestureDescription
import android.graphics.Bitmap
import android.graphics.Color
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.beltatia.teleion.protocol.AnnotationPointModel
import it.beltatia.teleion.protocol.Tdf2BinaryCodec
import it.beltatia.teleion.protocol.Tdf2TileDeltaEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

/** A live session between two devices through the relay stand-in: frames, input and controls. */
@RunWith(AndroidJUnit4::class)
class SessionTest : TwoDevicesThroughRelay() {

    @Before
    fun connect() = connectByConsent(viewer, host)

    @Test
    fun aFrameMadeOnTheHostArrivesWithItsSize() {
        val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // Capturing is driven by replacing the host's frame source, and the viewer's sequence
        // rising above 0 marks the first frame.
        host.hostFrameSource = { frame }
        waitUntil("frame") { viewer.state.value.activeViewerSession!!.frameSequence > 0 }
        val session = viewer.state.value.activeViewerSession!!
        assertEquals(64, session.frameWidth)
        assertEquals(48, session.frameHeight)
        // A frame may arrive decoded as a bitmap or kept as JPEG bytes, so either is accepted.
        assertTrue(session.latestFrameBitmap != null || session.latestJpegBytes != null)
    }

    @Test
    fun framePacketsCompareByContentAndAnOverlongTileIsRefused() {
        val pixels = IntArray(64 * 48) { Color.BLUE }
        // A fixed capture time and a stub tile coder writing each tile's x and y make two
        // encodings identical.
        fun encode() = Tdf2TileDeltaEncoder().encodeArgbPixels(pixels, 64, 48, "balanced", capturedAtUnixMs = 1_000) { _, _, _, x, y, _, _ ->
            byteArrayOf(x.toByte(), y.toByte())
        }!!
        val packet = encode()
        assertEquals(packet, encode())
        // Unpacking a copied array must give an equal result, so equality goes by content and not
        // by array identity.
        assertEquals(Tdf2BinaryCodec.tryUnpackTdf2(packet.tdf2Bytes), Tdf2BinaryCodec.tryUnpackTdf2(packet.tdf2Bytes.copyOf()))

        // A first tile whose JPEG length is the largest Int is refused rather than thrown on.
        ByteBuffer.wrap(packet.tdf2Bytes).putInt(Tdf2BinaryCodec.HEADER_BYTES + 8, Int.MAX_VALUE)
        assertNull(Tdf2BinaryCodec.tryUnpackTdf2(packet.tdf2Bytes))
    }

    @Test
    fun clickKeyAndTextArriveOnTheHostThroughItsAccessibilityService() {
        val service = Robolectric.setupService(TeleionAccessibilityService::class.java)
        val field = AccessibilityNodeInfo.obtain().apply {
            isEditable = true
            isFocused = true
        }
        shadowOf(service).setRootInActiveWindow(field)

        // Button 0 at the centre must become a tap shorter than 100 ms.
        viewer.sendPointerClick(0.5, 0.5, 0)
        waitUntil("tap gesture") { shadowOf(service).gesturesDispatched.size == 1 }
        val stroke = shadowOf(service).gesturesDispatched[0].description().getStroke(0)
        assertTrue(stroke.duration < 100)

        // Button 2 becomes a press of at least 500 ms.
        viewer.sendPointerClick(0.2, 0.2, 2)
        waitUntil("long press") { shadowOf(service).gesturesDispatched.size == 2 }
        assertTrue(shadowOf(service).gesturesDispatched[1].description().getStroke(0).duration >= 500)

        // The text is set on the focused field in one ACTION_SET_TEXT, not typed as gestures.
        viewer.sendTextKeystrokes("ciao")
        waitUntil("text") { shadowOf(field).performedActionsWithArgs.isNotEmpty() }
        val args = shadowOf(field).performedActionsWithArgs[0]
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, args.first)
        assertEquals("ciao", args.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())

        // None of these three calls dispatches a gesture, and key 13 is expected to arrive as an
        // IME enter on the field.
        viewer.sendRemoteSas()
        viewer.sendVirtualKeyTap(91)
        viewer.sendVirtualKeyTap(13)
        waitUntil("enter") { shadowOf(field).performedActions.size == 2 }
        assertEquals(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id, shadowOf(field).performedActions[1])
        assertEquals(2, shadowOf(service).gesturesDispatched.size)
    }

    @Test
    fun inputIsDroppedWhenThePermissionIsOff() {
        val service = Robolectric.setupService(TeleionAccessibilityService::class.java)
        // The session from @Before is ended, and a new one is made with input disallowed.
        host.disconnectSession(host.state.value.activeHostSession!!.sessionId)
        waitUntil("ended") { viewer.state.value.activeViewerSession == null }
        connectByConsent(viewer, host, permissions = it.beltatia.teleion.protocol.SessionPermissionsModel(allowInput = false))
        assertTrue(!viewer.state.value.activeViewerSession!!.permissions.allowInput)
        viewer.sendPointerClick(0.5, 0.5, 0)
        // The chat goes after the click on the same session, so once it is on the host the click
        // has had its chance to arrive and must have been dropped.
        viewer.sendChatMessage("dopo")
        waitUntil("chat after the click") { host.state.value.activeHostSession!!.chatMessages.isNotEmpty() }
        assertEquals(0, shadowOf(service).gesturesDispatched.size)
    }

    @Test
    fun controlsClipboardChatAndAnnotationsMakeTheRoundTrip() {
        // The quality must reach the host and then show on the viewer too.
        viewer.setSessionQuality("ultra")
        waitUntil("quality on host") { host.state.value.activeHostSession!!.qualityProfile == "ultra" }
        waitUntil("quality back on viewer") { viewer.state.value.activeViewerSession!!.qualityProfile == "ultra" }

        viewer.setRemotePrivacy(true)
        waitUntil("privacy") { viewer.state.value.activeViewerSession!!.privacyShieldActive && host.state.value.activeHostSession!!.privacyShieldActive }

        viewer.setSessionAudio(false)
        // The audio flag changes on the viewer at once, with no wait, and reaches the host later.
        assertTrue(!viewer.state.value.activeViewerSession!!.audioEnabled)
        waitUntil("audio flag on host") { !host.state.value.activeHostSession!!.audioEnabled }

        viewer.sendClipboardText("testo copiato")
        waitUntil("clipboard on host") { host.state.value.latestRemoteClipboard == "testo copiato" }

        viewer.sendChatMessage("Buongiorno")
        waitUntil("chat on host") { host.state.value.activeHostSession!!.chatMessages.map { it.text } == listOf("Buongiorno") }
        host.sendChatMessage("Salve")
        // Both sides keep the chat in order, and each side includes the messages it sent.
        waitUntil("chat on viewer") { viewer.state.value.activeViewerSession!!.chatMessages.map { it.text } == listOf("Buongiorno", "Salve") }

        viewer.sendAnnotationStroke(listOf(AnnotationPointModel(0.1, 0.1), AnnotationPointModel(0.2, 0.3)))
        waitUntil("stroke on host") { host.hostAnnotations.value.size == 1 }
        viewer.sendAnnotationLaser(0.4, 0.6)
        // The laser point arrives with the same coordinates.
        waitUntil("laser on host") { host.hostLaserPoint.value == AnnotationPointModel(0.4, 0.6) }
        viewer.clearAnnotations()
        // clearAnnotations empties the host's stroke list.
        waitUntil("cleared") { host.hostAnnotations.value.isEmpty() }
    }
}

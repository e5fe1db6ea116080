/*
 * Checks that a consented session moves onto the direct UDP link on both ends and then carries
 * frames, latency and audio flags there. It checks that the relay's TP2R discovery reply yields a
 * reflexive candidate only while intact and for the right token. It also checks that a TAD1 IMA
 * ADPCM packet decodes to known samples. The @Before connects viewer and host for every test, the
 * codec test included.
 */
package it.beltatia.teleion

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.beltatia.teleion.protocol.AndroidPeerDirectUdpTransport
import it.beltatia.teleion.protocol.TeleionAudioCodec
import it.beltatia.teleion.protocol.Tdf2TileDeltaEncoder
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer

/** The direct UDP link between two devices on loopback, the relay's TP2R discovery, and TAD1 audio. */
@RunWith(AndroidJUnit4::class)
class P2pAndAudioTest : TwoDevicesThroughRelay() {

    @Before
    fun connect() = connectByConsent(viewer, host)

    @Test
    fun sessionGoesDirectAndAFrameCrossesOverUdp() {
        // Allows up to 20 s for both ends to report the direct transport.
        waitUntil("P2P UDP", 20_000) {
            viewer.state.value.activeViewerSession?.transportMode == "P2P UDP" && host.state.value.activeHostSession?.transportMode == "P2P UDP"
        }
        val sessionId = host.state.value.activeHostSession!!.sessionId
        // A stale latency, to be replaced by the link's smoothed RTT with the next frame and its ack.
        viewer._state.update { it.copy(activeViewerSession = it.activeViewerSession!!.copy(latencyMs = 999)) }
        host._state.update { it.copy(activeHostSession = it.activeHostSession!!.copy(latencyMs = 999)) }
        val bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val packet = Tdf2TileDeltaEncoder().encodeBitmapFrame(bitmap, "balanced", forceKeyframe = true)!!
        // The frame is sent on the host's own P2P transport, not the relay, and trySendFrame must
        // accept it.
        assertTrue(host.liveSessions[sessionId]!!.p2pTransport!!.trySendFrame(packet.tdf2Bytes))
        waitUntil("frame over UDP") { viewer.state.value.activeViewerSession!!.frameSequence == packet.sequence }
        assertEquals(80, viewer.state.value.activeViewerSession!!.frameWidth)
        val rtt = viewer.liveSessions.values.single().p2pTransport!!.smoothedRttMs.coerceAtLeast(1.0)
        // The viewer's shown latency must equal the smoothed RTT, raised to at least 1 ms, within
        // a 1 ms margin.
        assertEquals(rtt, viewer.state.value.activeViewerSession!!.latencyMs.toDouble(), 1.0)
        waitUntil("host latency from its RTT") { host.state.value.activeHostSession!!.latencyMs < 999 }

        viewer.setSessionAudio(false)
        waitUntil("host told") { !host.state.value.activeHostSession!!.audioEnabled }
        viewer.setSessionAudio(true)
        waitUntil("host told again") { host.state.value.activeHostSession!!.audioEnabled }
    }

    /** The relay's TP2R reply gives a reflexive candidate; the same reply with a broken MAC gives none. */
    @Test
    fun discoveryReplyIsAcceptedAndABadMacIsDropped() {
        // The viewer's only live session supplies the cipher, ID and token the discovery request
        // needs.
        val live = viewer.liveSessions.values.single()
        // A relay address on 127.0.0.3 whose UDP side relays to the stand-in, optionally spoiling the last byte.
        DatagramSocket(InetSocketAddress("127.0.0.3", relay.port)).use { proxy ->
            proxy.soTimeout = 200
            var spoil = false
            val thread = Thread {
                val buf = ByteArray(2048)
                DatagramSocket().use { upstream ->
                    upstream.soTimeout = 2_000
                    while (!proxy.isClosed) {
                        val probe = DatagramPacket(buf, buf.size)
                        try {
                            proxy.receive(probe)
                        } catch (_: Exception) {
                            continue
                        }
                        upstream.send(DatagramPacket(probe.data.copyOf(probe.length), probe.length, InetAddress.getByName("127.0.0.2"), relay.port))
                        val reply = DatagramPacket(ByteArray(2048), 2048)
                        upstream.receive(reply)
                        val bytes = reply.data.copyOf(reply.length)
                        // Flips the lowest bit of the reply's last byte, the corrupted MAC this
                        // test expects to be dropped.
                        if (spoil) bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
                        proxy.send(DatagramPacket(bytes, bytes.size, probe.socketAddress))
                    }
                }
            }.apply { isDaemon = true; start() }
            val url = "ws://127.0.0.3:${relay.port}/ws"
            AndroidPeerDirectUdpTransport(live.cipher).use { transport ->
                assertTrue(transport.gatherCandidates(url, live.sessionId, live.sessionToken).any { it.kind == "srflx" })
                spoil = true
                assertTrue(transport.gatherCandidates(url, live.sessionId, live.sessionToken).none { it.kind == "srflx" })
                // Sent straight to the relay with a token of 64 'f' characters, which is not this
                // session's token, the request also yields no srflx candidate.
                assertTrue(transport.gatherCandidates(relay.wsUrl, live.sessionId, "f".repeat(64)).none { it.kind == "srflx" })
            }
            // Closing the proxy ends the forwarding loop, and the join waits up to 3 s for the
            // thread.
            proxy.close()
            thread.join(3_000)
        }
    }

    @Test
    fun imaAdpcmPacketDecodesToTheExpectedSamples() {
        // Sixteen bytes: an 11-byte header of magic, sample rate, channel count and a short of 3
        // matching the three expected samples. Then come a zero short, a zero byte and the two
        // data bytes.
        val packet = ByteBuffer.allocate(11 + 3 + 2)
            .put("TAD1".toByteArray()).putInt(16_000).put(1).putShort(3)
            .putShort(0).put(0)
            .put(0x77).put(0x0C)
            .array()
        val pcm = TeleionAudioCodec.decodeImaAdpcm(packet)!!
        assertEquals(16_000, pcm.sampleRate)
        assertEquals(1, pcm.channels)
        assertArrayEquals(shortArrayOf(11, 41, 3), pcm.samples)
        // Cut to 13 bytes, the packet ends inside the zero short-and-byte part, and decoding
        // returns null instead of throwing.
        assertNull(TeleionAudioCodec.decodeImaAdpcm(packet.copyOf(13)))
        // Changing byte 3 turns the magic into TAD2, which is also refused.
        assertNull(TeleionAudioCodec.decodeImaAdpcm(packet.copyOf().also { it[3] = '2'.code.toByte() }))
    }
}

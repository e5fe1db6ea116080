// Stand-in for the product's Teleion relay server, written for tests and local runs.
// Answers TP2D discovery probes with TP2R replies carrying the prober's observed address and port.
package relay

import it.beltatia.teleion.protocol.AndroidPeerDirectUdpTransport
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal class RelayDiscoveryResponder(
    private val socket: DatagramSocket,
    /** Session tokens of a live session, empty if there is no such session. */
    private val tokensFor: (String) -> List<String>,
) : Closeable {
    @Volatile
    private var closed = false
    private val thread = Thread(::loop, "TeleionRelayStubUdp").apply { isDaemon = true }

    fun start(): RelayDiscoveryResponder {
        socket.soTimeout = 200
        thread.start()
        return this
    }

    override fun close() {
        closed = true
        socket.close()
        thread.interrupt()
    }

    private fun loop() {
        val buffer = ByteArray(2048)
        while (!closed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (_: SocketTimeoutException) {
                continue
            } catch (_: Exception) {
                if (closed) return
                continue
            }
            val reply = answer(buffer.copyOf(packet.length), packet.address, packet.port) ?: continue
            try {
                socket.send(DatagramPacket(reply, reply.size, packet.address, packet.port))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Probe: "TP2D", version 1, id length, session id, nonce 16B, HMAC-SHA256 over everything before it.
     * Reply: "TP2R", version 1, the nonce, family (1 = IPv4, 2 = IPv6), port 2B big-endian, address,
     * HMAC-SHA256 over everything before it, keyed with the same token key as the probe.
     */
    fun answer(probe: ByteArray, from: InetAddress, fromPort: Int): ByteArray? {
        if (probe.size < 6 || !probe.copyOfRange(0, 4).contentEquals(PROBE_MAGIC) || probe[4] != 1.toByte()) return null
        val idLen = probe[5].toInt() and 0xFF
        if (idLen !in 1..64) return null
        val macStart = 6 + idLen + 16
        if (probe.size != macStart + 32) return null
        val sessionId = String(probe, 6, idLen, Charsets.US_ASCII)
        val receivedMac = probe.copyOfRange(macStart, probe.size)
        val key = tokensFor(sessionId)
            .map { AndroidPeerDirectUdpTransport.deriveDiscoveryKey(it) }
            .firstOrNull { MessageDigest.isEqual(hmac(it, probe, macStart), receivedMac) }
            ?: return null

        val address = from.address
        val body = ByteArray(24 + address.size)
        System.arraycopy(REPLY_MAGIC, 0, body, 0, 4)
        body[4] = 1
        System.arraycopy(probe, 6 + idLen, body, 5, 16)
        body[21] = if (address.size == 4) 1 else 2
        body[22] = (fromPort shr 8).toByte()
        body[23] = fromPort.toByte()
        System.arraycopy(address, 0, body, 24, address.size)
        return body + hmac(key, body, body.size)
    }

    private fun hmac(key: ByteArray, data: ByteArray, len: Int): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            update(data, 0, len)
            doFinal()
        }

    private companion object {
        val PROBE_MAGIC = "TP2D".toByteArray(Charsets.US_ASCII)
        val REPLY_MAGIC = "TP2R".toByteArray(Charsets.US_ASCII)
    }
}

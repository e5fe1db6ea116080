/*
 * Runs an encrypted, direct UDP path between two peers next to a relay connection.
 * gatherCandidates collects loopback and LAN addresses, plus a server-reflexive address learned
 * through an HMAC-signed TP2D exchange with the relay host. startPunching stores the peer's nonce
 * digest and candidates, then starts a maintenance thread that sends encrypted pings. A receive
 * thread, started on construction, matches discovery responses and dispatches decrypted packets. A
 * valid pong marks the path active, after which frames are split into fragments, reassembled by
 * frame id and handed to the callbacks. Fields shared by caller threads, the receive thread and
 * the maintenance thread are guarded by `sync`, and close ends both loops by closing the socket
 * and interrupting the threads.
 */
package it.beltatia.teleion.protocol

import it.beltatia.teleion.crypto.TeleionSessionCipher

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlin.math.max
import kotlin.math.min

/**
 * Transport UDP P2P diretto: raccolta candidati (loopback, LAN, server-reflexive via discovery TP2D),
 * hole punching con probe cifrati, frammentazione/riassemblaggio dei frame e datagram di canale.
 */
@Suppress("unused")
class AndroidPeerDirectUdpTransport(
    private val cipher: TeleionSessionCipher,
    sessionNonce: String? = null,
    private var allowLoopbackCandidates: Boolean = false,
    private val onDirectStateChanged: (Boolean) -> Unit = {},
    private val onFrameReceived: (ByteArray) -> Unit = {},
    private val onDatagramReceived: (Byte, ByteArray) -> Unit = { _, _ -> },
    private val onPacketLossDetected: () -> Unit = {},
) : Closeable {
    // Binds port 0, so the OS picks the port. The 250 ms receive timeout wakes receiveLoop
    // regularly so it can recheck `closed`. Buffer sizes are only hints, and a setter failure is
    // ignored.
    private val socket: DatagramSocket = DatagramSocket(0).apply {
        soTimeout = 250
        try {
            receiveBufferSize = 512 * 1024
            sendBufferSize = 512 * 1024
        } catch (_: Exception) {
            // Hint di dimensione buffer ignorati su alcune piattaforme.
        }
    }
    // Every local candidate advertises this OS-chosen port; the srflx candidate uses the port the
    // relay observed instead.
    val localPort: Int = socket.localPort

    /** Nonce locale di sessione (casuale se non fornito). */
    val localSessionNonce: String = sessionNonce?.takeIf { it.isNotBlank() } ?: run {
        // 16 random bytes become 32 uppercase hex characters. This is used when the caller passes
        // null or a blank nonce.
        val random = ByteArray(16)
        SecureRandom().nextBytes(random)
        random.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
    }
    // Incoming pings must carry this digest at bytes 9..24 and pongs must echo it there, so
    // packets meant for another session are ignored.
    private val localNonceDigest: ByteArray = computeNonceDigest(localSessionNonce)

    // Guards the endpoint, candidates, digests, timers, RTT, assemblies, pendingDiscovery and
    // lastLossNotifyNano.
    private val sync = Any()
    @Volatile
    private var closed = false

    // Volatile because trySendFrame, trySendDatagram and sendProbeBurst read it without the lock.
    // Under `sync`, only handleProbePong sets it true and only the inactivity check clears it;
    // close clears it without the lock.
    @Volatile
    var isDirectActive: Boolean = false
        private set

    // Destination for frames, datagrams and keepalive pings. It is set by an accepted ping or
    // pong, claimed by the first fragment or datagram while null, and cleared after inactivity.
    private var activeRemoteEndpoint: InetSocketAddress? = null
    private var peerCandidates: List<InetSocketAddress> = emptyList()
    private var peerNonceDigest: ByteArray? = null
    // Until this deadline, and while not active, the maintenance loop probes on every 120 ms cycle
    // instead of once per second.
    private var punchUntilNano: Long = 0L
    private var lastInboundNano: Long = 0L
    // A value of 0 means no sample yet, so handleProbePong takes the first RTT as is.
    private var smoothedRttMsInternal: Double = 0.0
    val smoothedRttMs: Double get() = synchronized(sync) { smoothedRttMsInternal }

    // Frame reassembly: frameId -> buffer parziale (max 8 frame in volo).
    private val assemblies: LinkedHashMap<Long, FrameAssembly> = LinkedHashMap()
    // Fragments whose id is at or below this are dropped, so late pieces of finished or superseded
    // frames never start a new assembly.
    private var highestCompletedFrameId: Long = 0L
    // Starts at 0, so the first frame sent has id 1, above the receiver's initial
    // highestCompletedFrameId of 0.
    private val nextFrameId = AtomicInteger(0)

    // Discovery: un solo scambio per volta, identificato da nonce random.
    private var pendingDiscovery: PendingDiscovery? = null

    // A daemon thread, so it does not keep the process alive; it exits once `closed` is set and
    // the socket is closed.
    private val receiveThread = Thread(::receiveLoop, "TeleionP2pRecv").apply { isDaemon = true }
    init {
        receiveThread.start()
    }

    // ========================================================================
    // Candidate gathering
    // ========================================================================

    fun gatherCandidates(relayWsUrl: String?, sessionId: String?, sessionToken: String?): List<P2pCandidateModel> {
        // Returns candidates in insertion order, deduplicated by address:port: loopback (300),
        // then LAN (200), then srflx (100). Discovery blocks the caller for up to about 1.35 s.
        if (closed) return emptyList()
        val candidates = mutableListOf<P2pCandidateModel>()
        val seen = mutableSetOf<String>()

        // A malformed URL yields null. Then there is no relay host, no relay-driven loopback
        // candidate and no discovery.
        val relayUri = try {
            relayWsUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { URI(it) }
        } catch (_: Exception) {
            null
        }
        val relayHost = relayUri?.host.orEmpty()
        val relayIsLoopback = relayHost.equals("127.0.0.1", ignoreCase = true) ||
            relayHost.equals("localhost", ignoreCase = true)
        if (relayIsLoopback || allowLoopbackCandidates) {
            // This is sticky: once enabled it stays on, and isPermittedCandidate then accepts
            // loopback peer candidates in startPunching.
            allowLoopbackCandidates = true
            addCandidate(candidates, seen, "127.0.0.1", localPort, "loopback", 300)
        }

        for (ip in enumerateLocalIpv4()) {
            addCandidate(candidates, seen, ip, localPort, "lan", 200)
        }

        // Candidato server-reflexive tramite discovery TP2D verso l'host del relay
        // (porta 4895 salvo porta esplicita diversa da 80/443).
        // Senza una risposta valida nel timeout il candidato non viene aggiunto.
        if (relayHost.isNotEmpty() && !sessionId.isNullOrBlank() && !sessionToken.isNullOrBlank()) {
            val discoveryPort = relayUri?.port?.takeIf { it > 0 && it != 443 && it != 80 } ?: 4895
            val reflexive = discoverReflexiveEndpoint(relayHost, discoveryPort, sessionId, sessionToken)
            reflexive?.let {
                val addr = it.address.hostAddress.orEmpty()
                // If the relay reports a loopback address, peer and relay share a host, so
                // loopback peer candidates are allowed too.
                if (it.address.isLoopbackAddress) allowLoopbackCandidates = true
                if (addr.isNotEmpty()) {
                    addCandidate(candidates, seen, addr, it.port, "srflx", 100)
                }
            }
        }

        return candidates
    }

    // ========================================================================
    // NAT hole punching
    // ========================================================================

    fun startPunching(peerSessionNonce: String, candidates: List<P2pCandidateModel>) {
        // Does nothing when closed or when the nonce is blank. A later call replaces the digest
        // and candidate list and restarts the 12 s punching window.
        if (closed || peerSessionNonce.isBlank()) return
        val parsed = mutableListOf<InetSocketAddress>()
        val dedupe = mutableSetOf<String>()
        for (candidate in candidates) {
            // getByName accepts literals and may also do a DNS lookup for hostnames; lookup
            // failures fall into the catch below.
            if (candidate.port !in 1..65535 || candidate.address.isBlank()) continue
            try {
                val ip = InetAddress.getByName(candidate.address)
                // IPv6 candidates and addresses rejected by isPermittedCandidate are skipped;
                // duplicates collapse on their resolved address:port.
                if (ip !is Inet4Address || !isPermittedCandidate(ip)) continue
                val key = "${ip.hostAddress}:${candidate.port}"
                if (dedupe.add(key)) parsed.add(InetSocketAddress(ip, candidate.port))
            } catch (_: Exception) {
                // Indirizzo non valido: ignorato.
            }
        }
        // With nothing usable, no state changes and no maintenance thread is started.
        if (parsed.isEmpty()) return

        synchronized(sync) {
            peerNonceDigest = computeNonceDigest(peerSessionNonce.trim())
            peerCandidates = parsed
            // For this 12 s window the maintenance loop probes every candidate on each cycle until
            // a pong activates the path.
            punchUntilNano = System.nanoTime() + TimeUnit.SECONDS.toNanos(12)
            // Created only once, under the lock, so repeated calls share one maintenance loop.
            if (maintenanceThread == null) {
                maintenanceThread = Thread(::maintenanceLoop, "TeleionP2pMaint").apply { isDaemon = true }.also { it.start() }
            }
        }
        // Sends one burst right away rather than waiting for the maintenance loop's first cycle.
        sendProbeBurst()
    }

    // Set once by startPunching; close interrupts it to end the sleep in maintenanceLoop.
    private var maintenanceThread: Thread? = null

    // ========================================================================
    // Outbound: frame video e datagram indipendenti
    // ========================================================================

    /** Cifra, frammenta e invia su UDP il frame in chiaro. False → invio non riuscito o P2P non attivo. */
    fun trySendFrame(plainFrame: ByteArray): Boolean {
        // Needs an active path and a frame of 1 byte to 4 MiB.
        if (closed || !isDirectActive || plainFrame.isEmpty() || plainFrame.size > MAX_PLAIN_FRAME_BYTES) return false
        val target = synchronized(sync) { activeRemoteEndpoint } ?: return false
        // Ceiling division. For example, 2500 bytes gives (2500 + 1119) / 1120 = 3 fragments of
        // 1120, 1120 and 260 bytes.
        val fragmentCount = (plainFrame.size + MAX_FRAGMENT_PAYLOAD_BYTES - 1) / MAX_FRAGMENT_PAYLOAD_BYTES
        if (fragmentCount <= 0 || fragmentCount > MAX_FRAGMENTS_PER_FRAME) return false

        // The receiver reads this as an unsigned 32-bit value.
        val frameId = nextFrameId.incrementAndGet()
        // One scratch buffer is reused for all fragments. Type, frameId (offset 1) and fragment
        // count (offset 7) are written once; index (5) and length (9) change per fragment.
        val packet = ByteArray(P2P_HEADER_SIZE + MAX_FRAGMENT_PAYLOAD_BYTES)
        val buffer = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN)
        packet[0] = PACKET_FRAME_FRAGMENT
        buffer.putInt(1, frameId.toInt())
        buffer.putShort(7, fragmentCount.toShort())

        for (index in 0 until fragmentCount) {
            if (closed) return false
            val start = index * MAX_FRAGMENT_PAYLOAD_BYTES
            val count = min(MAX_FRAGMENT_PAYLOAD_BYTES, plainFrame.size - start)
            buffer.putShort(5, index.toShort())
            buffer.putShort(9, count.toShort())
            System.arraycopy(plainFrame, start, packet, P2P_HEADER_SIZE, count)
            // Trims to the real length, because handleFrameFragment rejects a packet whose size is
            // not exactly header plus the stated payload length.
            val wire = packet.copyOfRange(0, P2P_HEADER_SIZE + count)
            // Stops at the first failed send. Fragments already sent leave an incomplete assembly
            // on the receiver, which expires after 550 ms.
            if (!trySendEncrypted(wire, target)) return false
        }
        return true
    }

    /** Invia un datagram di canale. UDP puro, niente ACK. */
    fun trySendDatagram(channel: Byte, payload: ByteArray): Boolean {
        // A datagram is a single unfragmented packet, so its payload is limited to one fragment's
        // 1120 bytes.
        if (closed || !isDirectActive || payload.isEmpty() || payload.size > MAX_FRAGMENT_PAYLOAD_BYTES) return false
        val target = synchronized(sync) { activeRemoteEndpoint } ?: return false
        // Layout is [type][channel][payload length, 2 bytes big-endian][payload], matching what
        // handleChannelDatagram parses.
        val packet = ByteArray(4 + payload.size)
        packet[0] = PACKET_CHANNEL_DATAGRAM
        packet[1] = channel
        ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN).putShort(2, payload.size.toShort())
        System.arraycopy(payload, 0, packet, 4, payload.size)
        return trySendEncrypted(packet, target)
    }

    fun trySendMouseMove(monitorIndex: Int, normX: Double, normY: Double): Boolean {
        // Non-finite coordinates are refused before the payload is packed.
        if (!normX.isFinite() || !normY.isFinite()) return false
        return trySendDatagram(P2pDatagramChannels.MOUSE_MOVE, Tdf2BinaryCodec.packMouseMovePayload(monitorIndex, normX, normY))
    }

    // Closing the socket makes a blocked receive throw, so receiveLoop sees `closed` and returns.
    // The interrupt ends the maintenance sleep. onDirectStateChanged is not called here.
    override fun close() {
        if (closed) return
        closed = true
        isDirectActive = false
        try {
            socket.close()
        } catch (_: Exception) {
        }
        maintenanceThread?.interrupt()
        receiveThread.interrupt()
    }

    // ========================================================================
    // TP2D discovery
    // ========================================================================

    private fun discoverReflexiveEndpoint(
        relayHost: String,
        discoveryPort: Int,
        sessionId: String,
        sessionToken: String,
    ): InetSocketAddress? {
        // The derived key is zeroed on every exit: here when resolution fails, and in the finally
        // block otherwise.
        val tokenKey = deriveDiscoveryKey(sessionToken)
        val discoveryHost = try {
            // Uses only the first IPv4 address of the relay host; a host with only IPv6 addresses
            // gives no discovery.
            InetAddress.getAllByName(relayHost).firstOrNull { it is Inet4Address }
        } catch (_: Exception) {
            null
        } ?: run {
            tokenKey.fill(0)
            return null
        }
        // The fresh nonce ties the response to this request; handleDiscoveryResponse compares all
        // 16 bytes.
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val request = buildDiscoveryProbePacket(sessionId, tokenKey, nonce)
        val pending = PendingDiscovery(nonce = nonce, tokenKey = tokenKey)
        // Published before the first send, so a fast response can already be matched. Only one
        // exchange is tracked, and a newer one replaces it.
        synchronized(sync) { pendingDiscovery = pending }

        try {
            val destination = try {
                java.net.InetSocketAddress(discoveryHost, discoveryPort)
            } catch (_: Exception) {
                return null
            }
            // Up to three sends with a 450 ms wait after each, about 1.35 s at most. A send error
            // or an interrupted wait ends the attempt with null.
            repeat(3) {
                try {
                    socket.send(DatagramPacket(request, request.size, destination))
                } catch (_: Exception) {
                    return null
                }
                try {
                    // The latch is released only after the response MAC checks out. The volatile
                    // result written before countDown is therefore visible here.
                    if (pending.latch.await(450, TimeUnit.MILLISECONDS)) {
                        return pending.result
                    }
                } catch (_: Exception) {
                    return null
                }
            }
            return null
        } finally {
            synchronized(sync) {
                // Clears the slot only if it still holds this exchange, so a newer concurrent
                // discovery is not wiped.
                if (pendingDiscovery === pending) pendingDiscovery = null
            }
            tokenKey.fill(0)
        }
    }

    private fun handleDiscoveryResponse(data: ByteArray, len: Int) {
        // Expected response layout: magic 4 bytes, version at 4, nonce at 5..20, family at 21,
        // port at 22..23, address from 24, then a 32-byte HMAC. That gives 24+4+32 = 60 bytes for
        // IPv4 and 24+16+32 = 72 bytes for IPv6.
        if (len != TP2D_RES_STUN_V4_PACKET_LEN && len != TP2D_RES_STUN_V6_PACKET_LEN) return
        if (!data[4].let { (it.toInt() and 0xFF) == 1 }) return
        // A response that arrives when no exchange is pending is dropped.
        val pending = synchronized(sync) { pendingDiscovery } ?: return
        for (i in 0 until 16) {
            if (data[5 + i] != pending.nonce[i]) return
        }
        // Family 1 means a 4-byte address and family 2 a 16-byte one; any other value is rejected.
        val addressLen = when (data[21].toInt() and 0xFF) {
            1 -> 4
            2 -> 16
            else -> return
        }
        val bodyLen = 24 + addressLen
        val macStart = bodyLen
        // Also rejects a family that does not fit the length, such as family 2 in a 60-byte packet
        // (24+16+32 = 72 ≠ 60).
        if (len != bodyLen + 32) return
        // The HMAC covers the whole body with the same key used to sign the request.
        // MessageDigest.isEqual compares the full tags.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(pending.tokenKey, "HmacSHA256")) }
        mac.update(data, 0, bodyLen)
        val expectedMac = mac.doFinal()
        if (!MessageDigest.isEqual(expectedMac, data.copyOfRange(macStart, macStart + 32))) return

        val port = ByteBuffer.wrap(data, 22, 2).order(ByteOrder.BIG_ENDIAN).short.toInt() and 0xFFFF
        if (port == 0) return
        // An IPv6 answer passes the MAC but is dropped at the next check, so the waiting call
        // times out and returns null.
        val ip = InetAddress.getByAddress(data.copyOfRange(24, bodyLen))
        if (ip !is Inet4Address) return // Solo endpoint IPv4.
        pending.result = InetSocketAddress(ip, port)
        pending.latch.countDown()
    }

    // ========================================================================
    // Receive loop / protocol
    // ========================================================================

    private fun receiveLoop() {
        // One 2048-byte buffer is reused for every receive. Datagrams longer than the buffer are
        // truncated by DatagramSocket, and the tail is lost.
        val buffer = ByteArray(2048)
        while (!closed) {
            val received = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(received)
            } catch (_: java.net.SocketTimeoutException) {
                continue
            } catch (_: Exception) {
                // After close, the socket error ends the thread; other errors are skipped and
                // receiving continues.
                if (closed) return
                continue
            }
            if (received.length <= 0) continue
            val remote = InetSocketAddress(received.address, received.port)
            // Discovery responses are plain and start with the TP2R magic, so they are checked
            // before any decryption attempt.
            if (received.length >= 4 &&
                buffer[0] == DISCOVERY_RES_MAGIC[0] &&
                buffer[1] == DISCOVERY_RES_MAGIC[1] &&
                buffer[2] == DISCOVERY_RES_MAGIC[2] &&
                buffer[3] == DISCOVERY_RES_MAGIC[3]
            ) {
                handleDiscoveryResponse(buffer, received.length)
                continue
            }
            // Copies only the received bytes, so the shared buffer can be reused on the next loop.
            val encrypted = buffer.copyOfRange(0, received.length)
            val plain = cipher.tryDecryptP2pPacket(encrypted)
            // Packets that fail decryption or decrypt to nothing are ignored silently.
            if (plain == null || plain.isEmpty()) continue
            handleDecryptedPacket(plain, remote)
        }
    }

    // Dispatches on the first plaintext byte. Ping and pong do their own digest checks; fragments
    // and datagrams only need to decrypt to refresh liveness.
    private fun handleDecryptedPacket(plain: ByteArray, remote: InetSocketAddress) {
        val now = System.nanoTime()
        when (plain[0]) {
            PACKET_PROBE_PING -> handleProbePing(plain, remote, now)
            PACKET_PROBE_PONG -> handleProbePong(plain, remote, now)
            PACKET_FRAME_FRAGMENT -> {
                recordInbound(remote, now)
                handleFrameFragment(plain, now)
            }
            PACKET_CHANNEL_DATAGRAM -> {
                recordInbound(remote, now)
                handleChannelDatagram(plain)
            }
            else -> return
        }
    }

    private fun handleProbePing(plain: ByteArray, remote: InetSocketAddress, now: Long) {
        // Ping layout: type, 8-byte sender nanoTime, recipient's digest at 9..24 and sender's
        // digest at 25..40, 41 bytes in total.
        if (plain.size != P2P_PING_PACKET_LEN) return
        val senderDigest = plain.copyOfRange(9, 25)
        if (!MessageDigest.isEqual(senderDigest, localNonceDigest)) return
        var sendOwnPing = false
        val expectedPeerDigest = synchronized(sync) {
            // This return inside the inline lambda leaves handleProbePing, so pings that arrive
            // before startPunching sets a peer digest are ignored.
            val digest = peerNonceDigest ?: return
            if (!MessageDigest.isEqual(plain.copyOfRange(25, 41), digest)) return
            lastInboundNano = now
            // When the path is inactive or the ping came from a new address, this side also pings
            // back, so the peer can receive a pong and activate too.
            sendOwnPing = !isDirectActive || activeRemoteEndpoint != remote
            activeRemoteEndpoint = remote
            digest
        }
        // Pong layout: type, the ping's timestamp echoed, and the peer's digest, 25 bytes in
        // total. The RTT is then computed on the peer's own clock.
        val pong = ByteArray(P2P_PONG_PACKET_LEN)
        pong[0] = PACKET_PROBE_PONG
        System.arraycopy(plain, 1, pong, 1, 8)
        System.arraycopy(expectedPeerDigest, 0, pong, 9, 16)
        trySendEncrypted(pong, remote)
        // P2P non ancora attivo o endpoint cambiato: rispondiamo anche con un nostro ping.
        if (sendOwnPing) sendSingleProbePing(remote, expectedPeerDigest)
    }

    private fun handleProbePong(plain: ByteArray, remote: InetSocketAddress, now: Long) {
        // Only a pong carrying this side's digest counts. A pong is the only place where
        // isDirectActive becomes true; a ping alone never activates the path.
        if (plain.size != P2P_PONG_PACKET_LEN) return
        val receivedDigest = plain.copyOfRange(9, 25)
        if (!MessageDigest.isEqual(receivedDigest, localNonceDigest)) return
        val sentNano = ByteBuffer.wrap(plain, 1, 8).order(ByteOrder.BIG_ENDIAN).long
        // Negative differences are clamped to 0. For example, sent at 1_000_000_000 ns and
        // received at 1_012_500_000 ns gives 12.5 ms.
        val rttMs = max(0L, now - sentNano).toDouble() / 1_000_000.0
        var becameActive = false
        synchronized(sync) {
            lastInboundNano = now
            activeRemoteEndpoint = remote
            // Exponential smoothing with weight 0.2. For example, a smoothed 20 ms and a new 30 ms
            // sample give 20·0.8 + 30·0.2 = 22 ms.
            smoothedRttMsInternal = if (smoothedRttMsInternal <= 0.01) rttMs else smoothedRttMsInternal * 0.8 + rttMs * 0.2
            if (!isDirectActive) {
                isDirectActive = true
                becameActive = true
            }
        }
        // Invoked outside the lock, so the callback can call back into this class without
        // deadlocking.
        if (becameActive) onDirectStateChanged(true)
    }

    // Refreshes the 5 s inactivity timer. It adopts the sender as endpoint only when none is set,
    // without checking the peer digest.
    private fun recordInbound(remote: InetSocketAddress, now: Long) {
        synchronized(sync) {
            lastInboundNano = now
            if (activeRemoteEndpoint == null) activeRemoteEndpoint = remote
        }
    }

    private fun handleFrameFragment(plain: ByteArray, now: Long) {
        // The header is validated with unsigned reads before any shared state is touched.
        if (plain.size < P2P_HEADER_SIZE) return
        val buffer = ByteBuffer.wrap(plain).order(ByteOrder.BIG_ENDIAN)
        val frameId = buffer.getInt(1).toLong() and 0xFFFFFFFFL
        val fragmentIndex = buffer.getShort(5).toInt() and 0xFFFF
        val fragmentCount = buffer.getShort(7).toInt() and 0xFFFF
        val payloadLength = buffer.getShort(9).toInt() and 0xFFFF
        if (fragmentCount == 0 || fragmentCount > MAX_FRAGMENTS_PER_FRAME) return
        if (fragmentIndex >= fragmentCount || payloadLength == 0 || payloadLength > MAX_FRAGMENT_PAYLOAD_BYTES) return
        // The packet must be exactly header plus payload length, matching the trimmed packets
        // trySendFrame sends.
        if (plain.size != P2P_HEADER_SIZE + payloadLength) return

        var discardedCorruptFrame = false
        val completed: ByteArray? = synchronized(sync) {
            // This return leaves the whole method, so stale fragments trigger neither a loss
            // notice nor a callback.
            if (frameId <= highestCompletedFrameId) return
            val assembly = assemblies[frameId] ?: run {
                // With 8 frames already in flight, the assembly with the oldest creation time is
                // evicted and counted as loss.
                if (assemblies.size >= MAX_CONCURRENT_FRAMES) {
                    assemblies.entries.minByOrNull { it.value.createdNano }?.key?.let { assemblies.remove(it) }
                    discardedCorruptFrame = true
                }
                FrameAssembly(fragmentCount, now).also { assemblies[frameId] = it }
            }
            // A fragment that disagrees with its frame's recorded fragment count is dropped.
            if (assembly.fragmentCount != fragmentCount) return
            val result = assembly.tryAddFragment(
                fragmentIndex,
                plain.copyOfRange(P2P_HEADER_SIZE, P2P_HEADER_SIZE + payloadLength),
            )
            if (result != null) {
                assemblies.remove(frameId)
                if (frameId > highestCompletedFrameId) highestCompletedFrameId = frameId
                // Scarta frame più vecchi ancora incompleti.
                val older = assemblies.keys.filter { it < frameId }
                for (key in older) assemblies.remove(key)
                if (older.isNotEmpty()) discardedCorruptFrame = true
            }
            result
        }
        // Both callbacks run outside the lock, after the completed frame has been removed from the
        // assemblies.
        if (discardedCorruptFrame) notifyLoss(now)
        completed?.let(onFrameReceived)
    }

    private fun handleChannelDatagram(plain: ByteArray) {
        // Parses the layout written by trySendDatagram. The length field must match the packet
        // exactly and stay within 1 to 1120 bytes.
        if (plain.size < 4) return
        val channel = plain[1]
        val payloadLength = ByteBuffer.wrap(plain, 2, 2).order(ByteOrder.BIG_ENDIAN).short.toInt() and 0xFFFF
        if (payloadLength == 0 || payloadLength > MAX_FRAGMENT_PAYLOAD_BYTES || plain.size != 4 + payloadLength) return
        onDatagramReceived(channel, plain.copyOfRange(4, 4 + payloadLength))
    }

    // ========================================================================
    // Maintenance: keepalive, RTT, timeout assembly incompleti
    // ========================================================================

    private fun maintenanceLoop() {
        // Timing rules: the path drops after 5 s without inbound packets, keepalive runs each 1 s,
        // assemblies expire after 550 ms, and the loop wakes every 120 ms.
        val inactivityLimitNano = TimeUnit.SECONDS.toNanos(5)
        val probeIntervalNano = TimeUnit.SECONDS.toNanos(1)
        val assemblyTimeoutNano = TimeUnit.MILLISECONDS.toNanos(550)
        var lastProbeNano = 0L
        while (!closed) {
            val now = System.nanoTime()
            var shouldProbe = false
            var inactivityExpired = false
            var assemblyTimedOut = false

            synchronized(sync) {
                if (assemblies.isNotEmpty()) {
                    // Expiry is measured from the assembly's creation, not from its latest
                    // fragment, so a frame gets 550 ms in total to finish.
                    val expired = assemblies.filter { now - it.value.createdNano > assemblyTimeoutNano }.keys.toList()
                    if (expired.isNotEmpty()) {
                        for (key in expired) assemblies.remove(key)
                        assemblyTimedOut = true
                    }
                }
                // After 5 s of silence the path is deactivated and the endpoint cleared. A 3 s
                // punching window then reopens, probing every candidate on each cycle.
                if (isDirectActive && now - lastInboundNano > inactivityLimitNano) {
                    isDirectActive = false
                    activeRemoteEndpoint = null
                    inactivityExpired = true
                    punchUntilNano = now + TimeUnit.SECONDS.toNanos(3) // Riprende il punching breve.
                }
                // For example, during the punching window probes go out about every 120 ms.
                // Otherwise they go out once per second, to the active endpoint as keepalive or to
                // all candidates once punching has ended.
                if (!isDirectActive && now <= punchUntilNano) {
                    // Punching in corso: probe a ogni giro.
                    shouldProbe = true
                } else if (now - lastProbeNano >= probeIntervalNano) {
                    lastProbeNano = now
                    shouldProbe = true
                }
            }
            // Callbacks and sends happen after the lock is released.
            if (assemblyTimedOut) notifyLoss(now)
            if (inactivityExpired) onDirectStateChanged(false)
            if (shouldProbe) sendProbeBurst()
            try {
                // An interrupt from close ends the loop even while it sleeps.
                Thread.sleep(120)
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    // Shared by the receive and maintenance threads, so it is read and written under `sync`.
    private var lastLossNotifyNano: Long = 0L
    private fun notifyLoss(now: Long) {
        // Allows at most one loss callback per 200 ms. For example, losses at 0, 150 and 250 ms
        // notify at 0 and 250 ms.
        val throttleNano = TimeUnit.MILLISECONDS.toNanos(200)
        val shouldNotify = synchronized(sync) {
            if (now - lastLossNotifyNano >= throttleNano) {
                lastLossNotifyNano = now
                true
            } else {
                false
            }
        }
        if (shouldNotify) onPacketLossDetected()
    }

    private fun sendProbeBurst() {
        // Takes a snapshot under the lock and sends outside it, so socket I/O never holds `sync`.
        val (digest, active, candidates) = synchronized(sync) {
            Triple(peerNonceDigest, activeRemoteEndpoint, peerCandidates)
        }
        digest ?: return
        // When active, only the current endpoint is pinged, which serves as keepalive and RTT
        // sample. Otherwise every candidate is pinged.
        if (isDirectActive && active != null) {
            sendSingleProbePing(active, digest)
            return
        }
        for (candidate in candidates) {
            sendSingleProbePing(candidate, digest)
        }
    }

    private fun sendSingleProbePing(target: InetSocketAddress, peerDigest: ByteArray) {
        val packet = ByteArray(P2P_PING_PACKET_LEN)
        packet[0] = PACKET_PROBE_PING
        // The peer echoes this timestamp in its pong, and handleProbePong subtracts it from the
        // local nanoTime to get the RTT.
        ByteBuffer.wrap(packet, 1, 8).order(ByteOrder.BIG_ENDIAN).putLong(System.nanoTime())
        // The recipient's digest comes first, because handleProbePing checks its own digest at
        // offset 9.
        System.arraycopy(peerDigest, 0, packet, 9, 16)
        System.arraycopy(localNonceDigest, 0, packet, 25, 16)
        trySendEncrypted(packet, target)
    }

    // ========================================================================
    // Candidate helpers
    // ========================================================================

    private fun trySendEncrypted(plain: ByteArray, target: InetSocketAddress): Boolean {
        // Encryption or send failures are swallowed and reported only as false.
        if (closed) return false
        return try {
            val encrypted = cipher.encryptP2pPacket(plain)
            socket.send(DatagramPacket(encrypted, encrypted.size, target))
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun isPermittedCandidate(ip: Inet4Address): Boolean {
        if (ip.isAnyLocalAddress) return false
        val first = ip.address[0].toInt() and 0xFF
        if (first == 0 || first >= 224) return false
        return !ip.isLoopbackAddress || allowLoopbackCandidates
    }

    // Skips interfaces that are down or loopback, and drops link-local 169.254.x addresses. An
    // enumeration error returns whatever was collected before it.
    private fun enumerateLocalIpv4(): List<String> {
        val addresses = mutableListOf<String>()
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return addresses
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                val inetAddresses = networkInterface.inetAddresses
                while (inetAddresses.hasMoreElements()) {
                    val address = inetAddresses.nextElement()
                    if (address is Inet4Address && !address.isLoopbackAddress && !address.isLinkLocalAddress) {
                        address.hostAddress?.let { addresses.add(it) }
                    }
                }
            }
        } catch (_: Exception) {
        }
        return addresses
    }

    private fun addCandidate(
        list: MutableList<P2pCandidateModel>,
        seen: MutableSet<String>,
        addr: String,
        port: Int,
        kind: String,
        priority: Int,
    ) {
        // The first entry for an address:port wins. gatherCandidates adds kinds in falling
        // priority, so a duplicate keeps its higher-priority kind.
        val key = "$addr:$port"
        if (seen.add(key)) {
            list.add(P2pCandidateModel(address = addr, port = port, kind = kind, priority = priority))
        }
    }

    // ========================================================================
    // Frame assembly
    // ========================================================================

    private class FrameAssembly(
        val fragmentCount: Int,
        val createdNano: Long,
    ) {
        /**
         * Fragments are held by index and joined in index order, whatever their arrival order.
         */
        private val fragments = arrayOfNulls<ByteArray>(fragmentCount)
        private var receivedCount = 0
        private var totalBytes = 0

        fun tryAddFragment(index: Int, payload: ByteArray): ByteArray? {
            // A repeated fragment index is ignored, and its bytes are not counted twice.
            if (fragments[index] != null) return null
            // Rejects a fragment that would push the frame past 4 MiB, which keeps the result
            // allocation bounded.
            if (totalBytes + payload.size > MAX_PLAIN_FRAME_BYTES) return null
            fragments[index] = payload
            totalBytes += payload.size
            receivedCount += 1
            if (receivedCount < fragmentCount) return null

            // Reached only when every index has one fragment; the result is their concatenation,
            // sized by the running total.
            val result = ByteArray(totalBytes)
            var offset = 0
            for (fragment in fragments) {
                val part = fragment ?: return null
                System.arraycopy(part, 0, result, offset, part.size)
                offset += part.size
            }
            return result
        }
    }

    // Holds one discovery exchange: the nonce to match, the HMAC key, and a one-shot latch that
    // releases the waiting caller.
    private class PendingDiscovery(
        val nonce: ByteArray,
        val tokenKey: ByteArray,
    ) {
        /**
         * Released only once, by handleDiscoveryResponse; result is volatile so the thread waiting
         * on the latch sees it.
         */
        val latch = CountDownLatch(1)
        @Volatile
        var result: InetSocketAddress? = null
    }

    companion object {
        // Header P2P frame fragment: [type 1B][frameId 4B][fragIndex 2B][fragCount 2B][payloadLen 2B] = 11 byte
        private const val P2P_HEADER_SIZE = 11

        // Payload massimo per frammento e per datagram di canale.
        const val MAX_FRAGMENT_PAYLOAD_BYTES = 1120
        /**
         * 6000 × 1120 is more than 4 MiB, so the frame-size limit caps fragments first at 3745 per
         * frame.
         */
        private const val MAX_FRAGMENTS_PER_FRAME = 6000
        /**
         * 4,194,304 bytes, enforced both when sending and during reassembly.
         */
        const val MAX_PLAIN_FRAME_BYTES = 4 * 1024 * 1024
        /**
         * Caps concurrent reassembly; handleFrameFragment evicts the oldest assembly beyond this.
         */
        private const val MAX_CONCURRENT_FRAMES = 8

        private const val PACKET_PROBE_PING: Byte = 0x01
        private const val PACKET_PROBE_PONG: Byte = 0x02
        private const val PACKET_FRAME_FRAGMENT: Byte = 0x03
        private const val PACKET_CHANNEL_DATAGRAM: Byte = 0x04
        /**
         * 1 type + 8 timestamp + 16 + 16 digest bytes = 41; a pong drops the sender digest: 1 + 8
         * + 16 = 25.
         */
        private const val P2P_PING_PACKET_LEN = 41
        private const val P2P_PONG_PACKET_LEN = 25

        private val DISCOVERY_REQ_MAGIC = "TP2D".toByteArray(Charsets.US_ASCII)
        private val DISCOVERY_RES_MAGIC = "TP2R".toByteArray(Charsets.US_ASCII)
        /**
         * Header 24 bytes + address (4 or 16) + HMAC 32.
         */
        private const val TP2D_RES_STUN_V4_PACKET_LEN = 60
        private const val TP2D_RES_STUN_V6_PACKET_LEN = 72

        fun deriveDiscoveryKey(sessionToken: String): ByteArray {
            // Token esadecimale: usato direttamente come chiave; altrimenti SHA-256 del token.
            // A token of at least 32 characters with even length is decoded as hex, so 64 hex
            // chars give a 32-byte key. If any pair isn't valid hex, the SHA-256 path is used
            // instead.
            if (sessionToken.length >= 32 && sessionToken.length % 2 == 0) {
                return try {
                    ByteArray(sessionToken.length / 2) { index ->
                        sessionToken.substring(index * 2, index * 2 + 2).toInt(16).toByte()
                    }
                } catch (_: Exception) {
                    MessageDigest.getInstance("SHA-256").digest(sessionToken.toByteArray(Charsets.UTF_8))
                }
            }
            // Tokens that are shorter than 32 characters or of odd length are always hashed,
            // giving a 32-byte key.
            return MessageDigest.getInstance("SHA-256").digest(sessionToken.toByteArray(Charsets.UTF_8))
        }

        /**
         * Request layout: TP2D, version 1, id length, id, 16-byte nonce, then HMAC-SHA256 over all
         * preceding bytes. For example, a 10-byte id gives macStart 32 and 64 bytes in total. The
         * id must encode to 1..64 bytes, or require throws.
         */
        fun buildDiscoveryProbePacket(sessionId: String, tokenKey: ByteArray, nonce16: ByteArray): ByteArray {
            val sessionIdBytes = sessionId.toByteArray(Charsets.US_ASCII)
            require(sessionIdBytes.isNotEmpty() && sessionIdBytes.size <= 64)
            require(nonce16.size == 16)
            val macStart = 4 + 2 + sessionIdBytes.size + 16
            val packet = ByteArray(macStart + 32)
            System.arraycopy(DISCOVERY_REQ_MAGIC, 0, packet, 0, 4)
            packet[4] = 1
            packet[5] = sessionIdBytes.size.toByte()
            System.arraycopy(sessionIdBytes, 0, packet, 6, sessionIdBytes.size)
            System.arraycopy(nonce16, 0, packet, 6 + sessionIdBytes.size, 16)
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(tokenKey, "HmacSHA256"))
            mac.update(packet, 0, macStart)
            System.arraycopy(mac.doFinal(), 0, packet, macStart, 32)
            return packet
        }

        /**
         * SHA-256 of a fixed prefix plus the nonce, cut to its first 16 bytes. Both peers must
         * derive digests the same way, or pings and pongs are never accepted.
         */
        fun computeNonceDigest(nonce: String): ByteArray {
            val digest = MessageDigest.getInstance("SHA-256")
            val input = "Teleion.P2P.Nonce.v1|$nonce".toByteArray(Charsets.UTF_8)
            return digest.digest(input).copyOfRange(0, 16)
        }
    }
}

// Stand-in for the product's Teleion relay server, written for tests and local runs.
// It routes JSON and TRB1 frames between registered devices and never decrypts anything.
package relay

import it.beltatia.teleion.crypto.TeleionDeviceIdentity
import it.beltatia.teleion.protocol.Tdf2BinaryCodec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class TeleionRelayStub(
    host: String = "127.0.0.2",
    port: Int = 0,
    updateApk: File? = null,
    updateVersion: String = "",
    updateVersionCode: Int = 0,
) : Closeable {
    private val host = host
    private val requestedPort = port
    private val lock = Any()
    private val random = SecureRandom()
    private var server: MockWebServer? = null
    private var discovery: RelayDiscoveryResponder? = null
    private val http = RelayHttpRoutes(updateApk, updateVersion, updateVersionCode) { "http://$urlHost:${this.port}" }

    // All of the following are guarded by lock.
    private val conns = HashMap<WebSocket, Conn>()
    private val byId = HashMap<String, WebSocket>()
    private val aliases = HashMap<String, String>()
    private val sessions = HashMap<String, Session>()

    private class Conn(val nonce: String) {
        var deviceId: String? = null
    }

    private class Session(
        val id: String,
        val viewer: WebSocket, val viewerId: String, val viewerToken: String,
        val host: WebSocket, val hostId: String, val hostToken: String,
    ) {
        /** The other participant, if [ws] is a participant and [token] is its own token. */
        fun peerOf(ws: WebSocket, token: String): WebSocket? = when {
            ws === viewer && sameToken(token, viewerToken) -> host
            ws === host && sameToken(token, hostToken) -> viewer
            else -> null
        }
        fun tokenOf(ws: WebSocket): String = if (ws === viewer) viewerToken else hostToken
        fun otherThan(ws: WebSocket): WebSocket = if (ws === viewer) host else viewer
    }

    private val urlHost: String get() = if (host.contains(':')) "[$host]" else host

    val port: Int get() = server?.port ?: error("relay stub not started")
    val wsUrl: String get() = "ws://$urlHost:$port/ws"

    fun start(): TeleionRelayStub {
        val address = InetAddress.getByName(host)
        val dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl ?: return MockResponse().setResponseCode(404)
                return if (url.encodedPath == "/ws") MockResponse().withWebSocketUpgrade(listener)
                else http.handle(request, url)
            }
        }
        // UDP discovery must use the same port number as the TCP server; with port 0 a clash is
        // possible, so a few fresh ports are tried.
        var lastError: Exception? = null
        repeat(if (requestedPort == 0) 5 else 1) {
            val candidate = MockWebServer().apply { this.dispatcher = dispatcher }
            candidate.start(address, requestedPort)
            try {
                val udp = DatagramSocket(InetSocketAddress(address, candidate.port))
                server = candidate
                discovery = RelayDiscoveryResponder(udp) { sid -> discoveryTokens(sid) }.start()
                return this
            } catch (e: SocketException) {
                lastError = e
                candidate.shutdown()
            }
        }
        throw lastError ?: IllegalStateException("relay stub did not start")
    }

    override fun close() {
        discovery?.close()
        try {
            server?.shutdown()
        } catch (_: Exception) {
        }
    }

    private fun discoveryTokens(sessionId: String): List<String> = synchronized(lock) {
        sessions[sessionId]?.let { listOf(it.viewerToken, it.hostToken) } ?: emptyList()
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val nonce = Base64.getEncoder().encodeToString(randomBytes(32))
            synchronized(lock) { conns[webSocket] = Conn(nonce) }
            send(webSocket, JSONObject().put("type", "challenge").put("nonce", nonce))
        }

        override fun onMessage(webSocket: WebSocket, text: String) = handleText(webSocket, text)

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = handleBinary(webSocket, bytes.toByteArray())

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            dropSocket(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropSocket(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropSocket(webSocket)
    }

    private fun handleText(ws: WebSocket, text: String) {
        val msg = try {
            JSONObject(text)
        } catch (_: Exception) {
            return sendError(ws, "bad_json")
        }
        val type = msg.optString("type")
        val conn = synchronized(lock) { conns[ws] } ?: return
        if (type == "register") return register(ws, conn, msg)
        val senderId = synchronized(lock) { conn.deviceId } ?: return sendError(ws, "not_registered")
        when (type) {
            "presence" -> presence(ws, msg)
            "connect_request" -> connectRequest(ws, senderId, msg)
            "signal", "e2e" -> forward(ws, msg)
            "session_end" -> endSession(ws, msg)
            else -> sendError(ws, "unknown_type")
        }
    }

    private fun register(ws: WebSocket, conn: Conn, msg: JSONObject) {
        val deviceId = msg.optString("deviceId")
        val spki = msg.optString("publicKeySpki")
        val valid = deviceId.isNotEmpty() &&
            runCatching { TeleionDeviceIdentity.computeIdFromSpki(spki) == deviceId }.getOrDefault(false) &&
            TeleionDeviceIdentity.verifyPayload(spki, "teleion-register|${conn.nonce}|$deviceId", msg.optString("signature"))
        if (!valid) {
            sendError(ws, "register_failed")
            ws.close(1008, "register_failed")
            return
        }
        synchronized(lock) {
            conn.deviceId?.let { previous -> if (byId[previous] === ws) unregister(previous) }
            conn.deviceId = deviceId
            byId[deviceId] = ws // replaces any older socket of the same device
            aliases.values.removeAll { it == deviceId }
            val alias = msg.optString("alias").trim().lowercase()
            if (alias.isNotEmpty()) aliases[alias] = deviceId
        }
        send(ws, JSONObject().put("type", "registered").put("deviceId", deviceId))
    }

    private fun unregister(deviceId: String) {
        byId.remove(deviceId)
        aliases.values.removeAll { it == deviceId }
    }

    /** Device id and socket of an online target given as an id (spaces allowed) or an alias. Caller holds lock. */
    private fun resolveOnline(target: String): Pair<String, WebSocket>? {
        val trimmed = target.trim()
        val compact = trimmed.filterNot { it.isWhitespace() }
        val id = when {
            compact.length == 9 && compact.all { it.isDigit() } && byId.containsKey(compact) -> compact
            else -> aliases[trimmed.lowercase()] ?: return null
        }
        return byId[id]?.let { id to it }
    }

    private fun presence(ws: WebSocket, msg: JSONObject) {
        val ids = msg.optJSONArray("ids") ?: JSONArray()
        val online = JSONObject()
        synchronized(lock) {
            for (i in 0 until ids.length()) {
                val id = ids.optString(i)
                online.put(id, resolveOnline(id) != null)
            }
        }
        send(ws, JSONObject().put("type", "presence").put("online", online))
    }

    private fun connectRequest(ws: WebSocket, senderId: String, msg: JSONObject) {
        val requestId = msg.opt("requestId")
        val session = synchronized(lock) {
            val target = resolveOnline(msg.optString("targetId"))
            val failure = when {
                target == null -> "offline"
                target.first == senderId || target.second === ws -> "self"
                else -> null
            }
            if (failure != null) {
                send(ws, JSONObject().put("type", "connect_failed").put("requestId", requestId).put("reason", failure))
                return
            }
            val (hostId, hostWs) = target!!
            Session(UUID.randomUUID().toString(), ws, senderId, newToken(), hostWs, hostId, newToken())
                .also { sessions[it.id] = it }
        }
        send(ws, JSONObject().put("type", "request_routed").put("requestId", requestId)
            .put("sessionId", session.id).put("sessionToken", session.viewerToken).put("hostId", session.hostId))
        send(session.host, JSONObject().put("type", "connect_request").put("requestId", requestId)
            .put("sessionId", session.id).put("sessionToken", session.hostToken)
            .put("fromId", session.viewerId).put("viewer", msg.opt("viewer")))
    }

    private fun forward(ws: WebSocket, msg: JSONObject) {
        val sessionId = msg.optString("sessionId")
        val peer = synchronized(lock) { sessions[sessionId]?.peerOf(ws, msg.optString("sessionToken")) }
            ?: return sendBadToken(ws, sessionId)
        msg.remove("sessionToken")
        send(peer, msg)
    }

    private fun endSession(ws: WebSocket, msg: JSONObject) {
        val sessionId = msg.optString("sessionId")
        val peer = synchronized(lock) {
            sessions[sessionId]?.peerOf(ws, msg.optString("sessionToken"))?.also { sessions.remove(sessionId) }
        } ?: return sendBadToken(ws, sessionId)
        val reason = msg.optString("reason").ifBlank { "ended" }
        send(peer, JSONObject().put("type", "session_ended").put("sessionId", sessionId).put("reason", reason))
    }

    private fun handleBinary(ws: WebSocket, bytes: ByteArray) {
        if (synchronized(lock) { conns[ws]?.deviceId } == null) return sendError(ws, "not_registered")
        val header = Tdf2BinaryCodec.tryUnpackTrb1(bytes) ?: return sendError(ws, "bad_packet")
        val route = synchronized(lock) {
            val session = sessions[header.sessionId]
            session?.peerOf(ws, header.sessionToken)?.let { peer -> peer to session.tokenOf(peer) }
        } ?: return sendBadToken(ws, header.sessionId)
        val (peer, peerToken) = route
        val packet = Tdf2BinaryCodec.packTrb1(header.channelCode, header.sessionId, peerToken, header.payload)
        peer.send(packet.toByteString())
    }

    /** Unregisters a closed or failed socket and ends its sessions with reason "peer_left". */
    private fun dropSocket(ws: WebSocket) {
        val ended = synchronized(lock) {
            val conn = conns.remove(ws) ?: return
            conn.deviceId?.let { id -> if (byId[id] === ws) unregister(id) }
            val mine = sessions.values.filter { it.viewer === ws || it.host === ws }
            mine.forEach { sessions.remove(it.id) }
            mine
        }
        for (session in ended) {
            send(session.otherThan(ws), JSONObject().put("type", "session_ended")
                .put("sessionId", session.id).put("reason", "peer_left"))
        }
    }

    private fun sendBadToken(ws: WebSocket, sessionId: String) =
        send(ws, JSONObject().put("type", "error").put("code", "bad_token").put("sessionId", sessionId))

    private fun sendError(ws: WebSocket, code: String) =
        send(ws, JSONObject().put("type", "error").put("code", code))

    private fun send(ws: WebSocket, msg: JSONObject) {
        ws.send(msg.toString())
    }

    private fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    private fun newToken(): String = randomBytes(32).joinToString("") { "%02x".format(it) }

    private companion object {
        fun sameToken(a: String, b: String): Boolean =
            MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
    }
}

/** Args: host port [apkFile version versionCode]. Prints the WebSocket URL and runs until killed. */
fun main(args: Array<String>) {
    val stub = TeleionRelayStub(
        host = args.getOrNull(0) ?: "127.0.0.2",
        port = args.getOrNull(1)?.toInt() ?: 0,
        updateApk = args.getOrNull(2)?.let(::File),
        updateVersion = args.getOrNull(3).orEmpty(),
        updateVersionCode = args.getOrNull(4)?.toIntOrNull() ?: 0,
    ).start()
    Runtime.getRuntime().addShutdownHook(Thread { stub.close() })
    println(stub.wsUrl)
    System.out.flush()
    Thread.currentThread().join()
}

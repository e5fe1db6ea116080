package it.beltatia.teleion.protocol

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.os.Handler
import android.os.Looper
import it.beltatia.teleion.TeleionAccessibilityService
import it.beltatia.teleion.crypto.AndroidSavedCredentialsStore
import it.beltatia.teleion.crypto.EphemeralEcdhAgreement
import it.beltatia.teleion.crypto.TeleionDeviceIdentity
import it.beltatia.teleion.crypto.TeamVaultKeyMaterial
import it.beltatia.teleion.crypto.TeleionSessionCipher
import it.beltatia.teleion.crypto.TeleionTeamVaultCrypto
import it.beltatia.teleion.crypto.UnattendedPasswordStore
import it.beltatia.teleion.update.AndroidAppUpdater
import it.beltatia.teleion.update.CURRENT_ANDROID_VERSION_CODE
import it.beltatia.teleion.update.CURRENT_ANDROID_VERSION_NAME
import it.beltatia.teleion.update.OFFICIAL_ANDROID_MANIFEST_URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URI
import java.security.GeneralSecurityException
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

/**
 * One engine for both roles: the viewer that controls a remote device and the host that shares
 * this one. It owns the device identity, the workspace, the saved credentials and the live
 * sessions, and publishes everything the screens show as [state].
 */
class TeleionClientEngine(
    context: Context,
    private val rootDir: File = File(context.filesDir, "teleion"),
    relayUrlOverride: String? = null,
    updateManifestUrl: String? = null,
) {
    /** One end-to-end session: its relay credentials, its cipher and its direct UDP link. */
    class LiveCipherSession(
        val sessionId: String,
        val sessionToken: String,
        val role: String,
        val cipher: TeleionSessionCipher,
    ) {
        @Volatile
        var p2pTransport: AndroidPeerDirectUdpTransport? = null
        val forceNextKeyframe = AtomicBoolean(true)
        internal var hostJob: Job? = null
        internal val encoder = Tdf2TileDeltaEncoder()
        internal val ackWindow = HostFrameAckWindow()
        internal val compositor = Tdf2CanvasCompositor()
        internal val frameTimes = ArrayDeque<Long>()
        @Volatile
        internal var lastKeyframeRequestMs = 0L
    }

    private val appContext: Context = context.applicationContext ?: context
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val identity: TeleionDeviceIdentity = TeleionDeviceIdentity.loadOrCreate(File(rootDir, "identity"), android.os.Build.MODEL ?: "Android")
    internal val persistence = AndroidWorkspacePersistence(rootDir)
    internal val credentials = AndroidSavedCredentialsStore(rootDir, identity)

    @Suppress("PropertyName")
    internal val _state = MutableStateFlow(AndroidUiState())
    val state: StateFlow<AndroidUiState> = _state.asStateFlow()
    val liveSessions = ConcurrentHashMap<String, LiveCipherSession>()

    init {
        if (!relayUrlOverride.isNullOrBlank()) persistence.relayUrl = relayUrlOverride.trim()
        _state.update {
            it.copy(
                ownId = identity.id,
                ownFormattedId = identity.formattedId,
                ownAlias = identity.alias,
                ownDisplayName = identity.displayName,
                ownFingerprint = identity.fingerprint,
                relayUrl = persistence.relayUrl,
                defaultQuality = persistence.defaultQuality,
                unattendedEnabled = persistence.unattendedEnabled,
                teamVault = persistence.teamVault,
            )
        }
        publishWorkspace()
    }

    /** Copies the workspace lists and the saved-password targets into the state. */
    private fun publishWorkspace() {
        val favorites: Set<String>
        val recents: List<SavedDeskEntry>
        val contacts: List<SavedDeskEntry>
        val audit: List<AndroidSessionAuditEntry>
        synchronized(persistence) {
            favorites = persistence.favorites.toSet()
            recents = persistence.recents.toList()
            contacts = persistence.contacts.toList()
            audit = persistence.auditEntries.toList()
        }
        _state.update {
            it.copy(
                favorites = favorites,
                recents = recents,
                contacts = contacts,
                auditEntries = audit,
                savedPasswordTargets = credentials.getSavedTargets().map { t -> t.lowercase(Locale.ROOT) }.toSet(),
                teamVault = persistence.teamVault,
            )
        }
    }

    private fun toast(message: String) = _state.update { it.copy(toastMessage = message) }

    /** Runs blocking work off the main thread; a failure becomes a toast. */
    private fun background(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                toast(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    fun clearToast() = _state.update { it.copy(toastMessage = null) }

    // ─── Contacts, Wake-on-LAN ──────────────────────────────────────────────

    fun addOrUpdateContact(id: String, name: String, mac: String, savedPassword: String) {
        val normalized = TeleionDeviceIdentity.normalizeTarget(id)
        if (normalized.isBlank()) {
            toast("Inserisci l'ID del dispositivo.")
            return
        }
        background {
            synchronized(persistence) {
                val existing = persistence.contacts.firstOrNull { it.id.equals(normalized, true) }
                val entry = (existing ?: SavedDeskEntry(normalized, TeleionDeviceIdentity.formatId(normalized), normalized, normalized)).copy(
                    displayName = name.trim().ifBlank { existing?.displayName ?: TeleionDeviceIdentity.formatId(normalized) },
                    macAddress = mac.trim().ifBlank { existing?.macAddress.orEmpty() },
                    updatedAtUnixMs = System.currentTimeMillis(),
                )
                persistence.contacts.removeAll { it.id.equals(normalized, true) }
                persistence.contacts.add(0, entry)
                persistence.deletedContactIds.remove(entry.effectiveContactId())
                persistence.save()
            }
            if (savedPassword.isNotBlank()) credentials.savePassword(normalized, null, savedPassword)
            publishWorkspace()
            toast("Contatto salvato.")
        }
    }

    fun deleteContact(id: String) = background {
        synchronized(persistence) {
            val victims = persistence.contacts.filter { it.id.equals(id, true) }
            victims.forEach { persistence.deletedContactIds.add(it.effectiveContactId()) }
            persistence.contacts.removeAll(victims)
            persistence.favorites.remove(id)
            persistence.save()
        }
        publishWorkspace()
        toast("Contatto eliminato.")
    }

    fun toggleFavorite(id: String) = background {
        synchronized(persistence) {
            if (!persistence.favorites.remove(id)) persistence.favorites.add(id)
            persistence.save()
        }
        publishWorkspace()
    }

    fun sendWakeOnLan(id: String, mac: String, broadcastIp: String = "255.255.255.255") = background {
        val packet = try {
            buildMagicPacket(mac)
        } catch (e: IllegalArgumentException) {
            toast("Indirizzo MAC non valido: $mac")
            return@background
        }
        val address = InetAddress.getByName(broadcastIp.trim().ifBlank { "255.255.255.255" })
        DatagramSocket().use { socket ->
            socket.broadcast = true
            socket.send(DatagramPacket(packet, packet.size, address, 9))
        }
        toast("Magic Packet inviato a ${TeleionDeviceIdentity.formatId(id)} ($mac).")
    }

    // ─── Audit log ──────────────────────────────────────────────────────────

    fun updateAuditNotes(auditId: String, notes: String) = background {
        if (persistence.updateAuditNotes(auditId, notes)) {
            publishWorkspace()
            toast("Nota salvata.")
        }
    }

    fun exportAuditCsvFile(): File {
        val dir = File(rootDir, "exports").also { it.mkdirs() }
        val file = File(dir, "teleion-audit.csv")
        file.writeText(persistence.exportAuditCsv(), Charsets.UTF_8)
        return file
    }

    // ─── Settings, unattended access ────────────────────────────────────────

    fun saveSettings(alias: String, displayName: String, relayUrl: String, quality: String) = background {
        identity.updateProfile(alias, displayName)
        val relayChanged = relayUrl.trim() != persistence.relayUrl
        synchronized(persistence) {
            persistence.relayUrl = relayUrl.trim().ifBlank { persistence.relayUrl }
            persistence.defaultQuality = quality
            persistence.save()
        }
        _state.update {
            it.copy(
                ownAlias = identity.alias,
                ownDisplayName = identity.displayName,
                relayUrl = persistence.relayUrl,
                defaultQuality = persistence.defaultQuality,
            )
        }
        if (relayChanged) onRelayUrlChanged()
        toast("Impostazioni salvate.")
    }

    fun configureUnattended(enabled: Boolean, password: String) = background {
        if (enabled && password.isBlank() && persistence.unattendedHashB64.isBlank()) {
            toast("Imposta una password per l'accesso non presidiato.")
            return@background
        }
        synchronized(persistence) {
            if (enabled && password.isNotBlank()) {
                val (salt, hash) = UnattendedPasswordStore.hashPassword(password)
                persistence.unattendedSaltB64 = salt
                persistence.unattendedHashB64 = hash
            }
            persistence.unattendedEnabled = enabled
            persistence.save()
        }
        _state.update { it.copy(unattendedEnabled = enabled) }
        toast(if (enabled) "Accesso non presidiato attivo." else "Accesso non presidiato disattivato.")
    }

    // ─── Relay, connections, sessions ───────────────────────────────────────
    //
    // Relay protocol (JSON text frames; the relay reads none of the end-to-end data):
    //   relay → challenge{nonce}; register{deviceId, publicKeySpki, alias, displayName, signature}
    //   presence{ids} → presence{online}
    //   connect_request{requestId, targetId, viewer} → request_routed{requestId, sessionId, sessionToken, hostId}
    //     to the viewer and connect_request{requestId, sessionId, sessionToken, fromId, viewer} to the host
    //   signal{sessionId, sessionToken, payload} and e2e{sessionId, sessionToken, channel, data} go to the peer
    //   session_end{sessionId, sessionToken, reason} → session_ended{sessionId, reason} to the peer
    //   Binary TRB1 frames carry frames, acks, binary input, cursor and keyframe requests.

    /** A viewer's request, from connectToRemote until the host accepts or refuses. */
    private class OutgoingRequest(
        val requestId: String,
        val target: String,
        val mode: String,
        val password: String?,
        val remember: Boolean,
        val ecdh: EphemeralEcdhAgreement,
    ) {
        var sessionId: String? = null
        var sessionToken: String? = null
        var hostId: String? = null
        var live: LiveCipherSession? = null
        var host: JSONObject? = null
    }

    /** A request reaching this host, from connect_request until it is accepted or refused. */
    private class IncomingRequest(val item: IncomingConsentItem, val live: LiveCipherSession)

    private val http = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    private val lock = Any()
    @Volatile private var relaySocket: WebSocket? = null
    @Volatile private var relayGeneration = 0
    @Volatile private var stopped = false
    private var outgoing: OutgoingRequest? = null
    private var incoming: IncomingRequest? = null

    /** Opens the relay link; a dropped link is opened again after a short pause. */
    private fun connectRelay() {
        if (stopped) return
        val generation = synchronized(lock) { ++relayGeneration }
        _state.update { if (it.relayConnected) it.copy(relayConnected = false, statusText = "Connessione alla rete Teleion…") else it }
        val request = try {
            Request.Builder().url(persistence.relayUrl).build()
        } catch (e: IllegalArgumentException) {
            _state.update { it.copy(statusText = "URL relay non valido") }
            return
        }
        http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (generation == relayGeneration) relaySocket = webSocket else webSocket.cancel()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (generation != relayGeneration) return
                try {
                    handleRelayText(JSONObject(text))
                } catch (e: Exception) {
                    toast(e.message ?: e.javaClass.simpleName)
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (generation == relayGeneration) handleRelayBinary(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                onRelayLost(generation)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onRelayLost(generation)
        })
    }

    private fun onRelayLost(generation: Int) {
        if (generation != relayGeneration) return
        relaySocket = null
        _state.update { it.copy(relayConnected = false, statusText = "Relay non raggiungibile, nuovo tentativo…", peerOnlineMap = emptyMap()) }
        liveSessions.keys.toList().forEach { endSession(it, "relay") }
        scope.launch {
            delay(RECONNECT_DELAY_MS)
            if (generation == relayGeneration) connectRelay()
        }
    }

    private fun onRelayUrlChanged() {
        relaySocket?.cancel()
        connectRelay()
    }

    private fun sendRelay(json: JSONObject): Boolean = relaySocket?.send(json.toString()) ?: false

    private fun handleRelayText(msg: JSONObject) {
        when (msg.optString("type")) {
            "challenge" -> {
                val canonical = "teleion-register|${msg.getString("nonce")}|${identity.id}"
                sendRelay(
                    JSONObject().put("type", "register").put("deviceId", identity.id)
                        .put("publicKeySpki", identity.publicKeySpkiBase64).put("alias", identity.alias)
                        .put("displayName", identity.displayName).put("signature", identity.signPayload(canonical)),
                )
            }
            "registered" -> {
                _state.update { it.copy(relayConnected = true, statusText = "Connesso alla rete Teleion") }
                requestPresence()
            }
            "presence" -> {
                val online = msg.optJSONObject("online") ?: JSONObject()
                val map = online.keys().asSequence().associate { it.lowercase(Locale.ROOT) to online.optBoolean(it) }
                _state.update { it.copy(peerOnlineMap = map) }
            }
            "request_routed" -> onRequestRouted(msg)
            "connect_failed" -> onOutgoingFailed(msg.optString("requestId"), if (msg.optString("reason") == "self") "Non puoi collegarti a questo stesso dispositivo." else "Dispositivo remoto offline o non raggiungibile.")
            "connect_request" -> onIncomingRequest(msg)
            "signal" -> onSignal(msg.getString("sessionId"), msg.getJSONObject("payload"))
            "e2e" -> onEncrypted(msg.getString("sessionId"), msg.getString("channel"), msg.getString("data"))
            "session_ended" -> onSessionEnded(msg.getString("sessionId"))
            "error" -> if (msg.optString("code") == "register_failed") _state.update { it.copy(statusText = "Registrazione sul relay rifiutata") }
        }
    }

    /** Asks the relay which contacts and recent devices are online. */
    private fun requestPresence() {
        val s = _state.value
        val ids = (s.contacts + s.recents).map { TeleionDeviceIdentity.normalizeTarget(it.id) }.filter { it.isNotBlank() }.distinct()
        if (ids.isNotEmpty()) sendRelay(JSONObject().put("type", "presence").put("ids", JSONArray(ids)))
    }

    private fun startPresenceLoop() = scope.launch {
        while (!stopped) {
            delay(PRESENCE_INTERVAL_MS)
            if (_state.value.relayConnected) requestPresence()
        }
    }

    fun connectToRemote(target: String, mode: String, password: String? = null, remember: Boolean = false, ignoreSavedPassword: Boolean = false) {
        val normalized = TeleionDeviceIdentity.normalizeTarget(target)
        if (normalized.isBlank()) {
            toast("Inserisci l'ID del dispositivo remoto.")
            return
        }
        cancelOutgoingRequest()
        val given = password?.takeIf { it.isNotBlank() }
        val saved = if (given == null && !ignoreSavedPassword) credentials.tryGetPassword(normalized) else null
        val request = OutgoingRequest(UUID.randomUUID().toString(), normalized, mode, given ?: saved, remember && given != null, EphemeralEcdhAgreement())
        synchronized(lock) { outgoing = request }
        _state.update {
            it.copy(
                outgoingPendingTarget = normalized,
                outgoingRawTarget = target,
                outgoingRequestedMode = mode,
                outgoingPendingRequestId = request.requestId,
                outgoingUsedSavedPassword = saved != null,
                outgoingAuthFailed = false,
                outgoingError = null,
            )
        }
        val canonical = "teleion-connect|${request.requestId}|${identity.id}|${request.ecdh.publicKeySpkiBase64}|$mode"
        val viewer = JSONObject().put("id", identity.id).put("alias", identity.alias).put("displayName", identity.displayName)
            .put("publicKeySpki", identity.publicKeySpkiBase64).put("ecdhSpki", request.ecdh.publicKeySpkiBase64)
            .put("mode", mode).put("signature", identity.signPayload(canonical))
        if (!sendRelay(JSONObject().put("type", "connect_request").put("requestId", request.requestId).put("targetId", normalized).put("viewer", viewer))) {
            onOutgoingFailed(request.requestId, "Relay non connesso.")
        }
    }

    private fun onRequestRouted(msg: JSONObject) {
        val sessionId = msg.getString("sessionId")
        val token = msg.getString("sessionToken")
        val request = synchronized(lock) {
            outgoing?.takeIf { it.requestId == msg.optString("requestId") }?.also {
                it.sessionId = sessionId
                it.sessionToken = token
                it.hostId = msg.optString("hostId")
            }
        }
        // A request cancelled before it was routed ends its session at once.
        if (request == null) sendRelay(JSONObject().put("type", "session_end").put("sessionId", sessionId).put("sessionToken", token).put("reason", "cancelled"))
    }

    private fun onOutgoingFailed(requestId: String, message: String, authFailed: Boolean = false) {
        val matched = synchronized(lock) { outgoing?.takeIf { it.requestId == requestId }?.also { outgoing = null } }
        if (matched == null && _state.value.outgoingPendingRequestId != requestId) return
        _state.update { it.copy(outgoingError = message, outgoingAuthFailed = authFailed || it.outgoingAuthFailed) }
    }

    fun cancelOutgoingRequest() {
        val request = synchronized(lock) { outgoing.also { outgoing = null } }
        val sessionId = request?.sessionId
        if (sessionId != null) {
            sendRelay(JSONObject().put("type", "session_end").put("sessionId", sessionId).put("sessionToken", request.sessionToken).put("reason", "cancelled"))
        }
        _state.update {
            it.copy(outgoingPendingTarget = null, outgoingRawTarget = null, outgoingPendingRequestId = null, outgoingUsedSavedPassword = false, outgoingAuthFailed = false, outgoingError = null)
        }
    }

    fun forgetRemotePassword(target: String) {
        credentials.forgetPassword(target)
        publishWorkspace()
    }

    /** Host side: a viewer's request, checked against its own signature before anything is shown. */
    private fun onIncomingRequest(msg: JSONObject) {
        val sessionId = msg.getString("sessionId")
        val token = msg.getString("sessionToken")
        val viewer = msg.getJSONObject("viewer")
        val viewerId = viewer.optString("id")
        val spki = viewer.optString("publicKeySpki")
        val ecdhSpki = viewer.optString("ecdhSpki")
        val mode = viewer.optString("mode", "desktop")
        val canonical = "teleion-connect|${msg.optString("requestId")}|$viewerId|$ecdhSpki|$mode"
        val genuine = viewerId == msg.optString("fromId") && TeleionDeviceIdentity.computeIdFromSpki(spki) == viewerId &&
            TeleionDeviceIdentity.verifyPayload(spki, canonical, viewer.optString("signature"))
        val busy = synchronized(lock) { incoming != null } || _state.value.activeHostSession != null
        if (!genuine || busy) {
            sendRelay(JSONObject().put("type", "session_end").put("sessionId", sessionId).put("sessionToken", token).put("reason", if (busy) "busy" else "bad_signature"))
            return
        }
        val ecdh = EphemeralEcdhAgreement()
        val live = LiveCipherSession(sessionId, token, "host", ecdh.deriveSessionCipher(ecdhSpki, sessionId))
        val item = IncomingConsentItem(
            requestId = msg.optString("requestId"),
            viewerId = viewerId,
            viewerFormattedId = TeleionDeviceIdentity.formatId(viewerId),
            viewerAlias = viewer.optString("alias"),
            viewerDisplayName = viewer.optString("displayName").ifBlank { TeleionDeviceIdentity.formatId(viewerId) },
            viewerFingerprint = TeleionDeviceIdentity.computeFingerprintFromSpki(spki),
            viewerPublicKeySpki = spki,
            viewerEcdhSpki = ecdhSpki,
            requestedMode = mode,
        )
        synchronized(lock) { incoming = IncomingRequest(item, live) }
        val hostCanonical = "teleion-accept|$sessionId|${identity.id}|${ecdh.publicKeySpkiBase64}"
        val host = JSONObject().put("id", identity.id).put("alias", identity.alias).put("displayName", identity.displayName)
            .put("publicKeySpki", identity.publicKeySpkiBase64).put("ecdhSpki", ecdh.publicKeySpkiBase64)
            .put("signature", identity.signPayload(hostCanonical))
        sendRelay(JSONObject().put("type", "signal").put("sessionId", sessionId).put("sessionToken", token).put("payload", JSONObject().put("kind", "host_hello").put("host", host)))
    }

    /** Viewer side: the host's signed ECDH key; from here on everything is end-to-end encrypted. */
    private fun onSignal(sessionId: String, payload: JSONObject) {
        if (payload.optString("kind") != "host_hello") return
        val request = synchronized(lock) { outgoing?.takeIf { it.sessionId == sessionId } } ?: return
        val host = payload.getJSONObject("host")
        val hostId = host.optString("id")
        val spki = host.optString("publicKeySpki")
        val ecdhSpki = host.optString("ecdhSpki")
        val genuine = TeleionDeviceIdentity.computeIdFromSpki(spki) == hostId && hostId == request.hostId &&
            TeleionDeviceIdentity.verifyPayload(spki, "teleion-accept|$sessionId|$hostId|$ecdhSpki", host.optString("signature"))
        if (!genuine) {
            sendRelay(JSONObject().put("type", "session_end").put("sessionId", sessionId).put("sessionToken", request.sessionToken).put("reason", "bad_signature"))
            onOutgoingFailed(request.requestId, "Identità del dispositivo remoto non verificata.")
            return
        }
        val live = LiveCipherSession(sessionId, request.sessionToken ?: return, "viewer", request.ecdh.deriveSessionCipher(ecdhSpki, sessionId))
        synchronized(lock) {
            request.live = live
            request.host = host
        }
        sendEncrypted(live, "auth", JSONObject().put("password", request.password ?: ""))
    }

    private fun onEncrypted(sessionId: String, channel: String, data: String) {
        val live = liveSessions[sessionId]
            ?: synchronized(lock) { outgoing?.live?.takeIf { it.sessionId == sessionId } ?: incoming?.live?.takeIf { it.sessionId == sessionId } }
            ?: return
        val json = JSONObject(String(live.cipher.decryptFromBase64(data, channel), Charsets.UTF_8))
        when (channel) {
            "auth" -> onViewerAuth(live, json.optString("password"))
            "accept" -> onHostAccepted(live, json)
            "reject" -> synchronized(lock) { outgoing?.takeIf { it.sessionId == sessionId } }?.let { request ->
                val authFailed = json.optString("reason") == "auth_failed"
                onOutgoingFailed(request.requestId, if (authFailed) "Password errata: accesso negato." else "Richiesta rifiutata dal dispositivo remoto.", authFailed)
            }
            else -> onSessionMessage(live, channel, json)
        }
    }

    /** Host side: a correct unattended password is accepted at once, a wrong one refused; else consent is asked. */
    private fun onViewerAuth(live: LiveCipherSession, password: String) {
        val pending = synchronized(lock) { incoming?.takeIf { it.live === live } } ?: return
        if (persistence.unattendedEnabled && password.isNotBlank()) {
            if (UnattendedPasswordStore.verifyPassword(password, persistence.unattendedSaltB64, persistence.unattendedHashB64)) {
                acceptIncoming(pending, SessionPermissionsModel(), pending.item.requestedMode, wasUnattended = true)
            } else {
                synchronized(lock) { if (incoming === pending) incoming = null }
                sendEncrypted(live, "reject", JSONObject().put("reason", "auth_failed"))
                sendRelay(JSONObject().put("type", "session_end").put("sessionId", live.sessionId).put("sessionToken", live.sessionToken).put("reason", "auth_failed"))
                toast("Accesso rifiutato: password non presidiata errata da ${pending.item.viewerFormattedId}.")
            }
            return
        }
        _state.update { it.copy(incomingRequest = pending.item) }
    }

    fun respondToIncoming(accept: Boolean, permissions: SessionPermissionsModel = SessionPermissionsModel(), mode: String? = null) {
        val pending = synchronized(lock) { incoming } ?: return
        if (accept) {
            acceptIncoming(pending, permissions, mode ?: pending.item.requestedMode, wasUnattended = false)
            return
        }
        synchronized(lock) { if (incoming === pending) incoming = null }
        _state.update { it.copy(incomingRequest = null) }
        background {
            sendEncrypted(pending.live, "reject", JSONObject().put("reason", "declined"))
            sendRelay(JSONObject().put("type", "session_end").put("sessionId", pending.live.sessionId).put("sessionToken", pending.live.sessionToken).put("reason", "declined"))
        }
    }

    private fun acceptIncoming(pending: IncomingRequest, permissions: SessionPermissionsModel, mode: String, wasUnattended: Boolean) {
        synchronized(lock) { if (incoming === pending) incoming = null }
        val item = pending.item
        val monitors = listOf(localMonitor())
        liveSessions[pending.live.sessionId] = pending.live
        appContext.getSystemService(ClipboardManager::class.java)?.addPrimaryClipChangedListener(clipboardListener)
        _state.update {
            it.copy(
                incomingRequest = null,
                activeHostSession = ActiveSessionState(
                    sessionId = pending.live.sessionId, role = "host", peerId = item.viewerId, peerFormattedId = item.viewerFormattedId,
                    peerAlias = item.viewerAlias, peerDisplayName = item.viewerDisplayName, peerFingerprint = item.viewerFingerprint,
                    mode = mode, permissions = permissions, monitors = monitors, qualityProfile = persistence.defaultQuality,
                    wasUnattended = wasUnattended,
                ),
            )
        }
        startHostStreaming(pending.live)
        startP2p(pending.live)
        background {
            sendEncrypted(
                pending.live, "accept",
                JSONObject().put("permissions", permissions.toJson()).put("mode", mode).put("wasUnattended", wasUnattended)
                    .put("monitors", JSONArray(monitors.map { it.toJson() })),
            )
        }
    }

    /** Viewer side: the host accepted; the session starts and the login is remembered if asked. */
    private fun onHostAccepted(live: LiveCipherSession, json: JSONObject) {
        val request = synchronized(lock) { outgoing?.takeIf { it.live === live }?.also { outgoing = null } } ?: return
        val host = request.host ?: return
        val hostId = host.optString("id")
        val monitorsJson = json.optJSONArray("monitors") ?: JSONArray()
        val monitors = (0 until monitorsJson.length()).map { MonitorInfo.fromJson(monitorsJson.getJSONObject(it)) }
        liveSessions[live.sessionId] = live
        audioOutput.enabled = true
        startP2p(live)
        if (request.remember && request.password != null) credentials.savePassword(hostId, host.optString("alias"), request.password)
        persistence.recordRecent(SavedDeskEntry(hostId, TeleionDeviceIdentity.formatId(hostId), host.optString("alias"), host.optString("displayName")))
        _state.update {
            it.copy(
                outgoingPendingTarget = null, outgoingRawTarget = null, outgoingPendingRequestId = null, outgoingUsedSavedPassword = false,
                outgoingAuthFailed = false, outgoingError = null,
                activeViewerSession = ActiveSessionState(
                    sessionId = live.sessionId, role = "viewer", peerId = hostId, peerFormattedId = TeleionDeviceIdentity.formatId(hostId),
                    peerAlias = host.optString("alias"), peerDisplayName = host.optString("displayName").ifBlank { TeleionDeviceIdentity.formatId(hostId) },
                    peerFingerprint = TeleionDeviceIdentity.computeFingerprintFromSpki(host.optString("publicKeySpki")),
                    mode = json.optString("mode", request.mode), permissions = SessionPermissionsModel.fromJson(json.optJSONObject("permissions")),
                    monitors = monitors, qualityProfile = persistence.defaultQuality, wasUnattended = json.optBoolean("wasUnattended"),
                ),
            )
        }
        publishWorkspace()
        requestPresence()
    }

    private fun onSessionEnded(sessionId: String) {
        val request = synchronized(lock) { outgoing?.takeIf { it.sessionId == sessionId } }
        if (request != null) {
            if (_state.value.outgoingError == null) onOutgoingFailed(request.requestId, "Richiesta terminata dal dispositivo remoto.")
            synchronized(lock) { if (outgoing === request) outgoing = null }
        }
        val cancelled = synchronized(lock) { incoming?.takeIf { it.live.sessionId == sessionId }?.also { incoming = null } }
        if (cancelled != null) _state.update { it.copy(incomingRequest = null) }
        if (endSession(sessionId, "peer")) toast("Sessione terminata dal dispositivo remoto.")
    }

    fun disconnectSession(sessionId: String) {
        val live = liveSessions[sessionId]
        if (live != null) sendRelay(JSONObject().put("type", "session_end").put("sessionId", sessionId).put("sessionToken", live.sessionToken).put("reason", "disconnect"))
        endSession(sessionId, "local")
    }

    /** Ends a live session on this side and records it in the audit log; false if it was not live. */
    private fun endSession(sessionId: String, reason: String): Boolean {
        val live = liveSessions.remove(sessionId) ?: return false
        live.p2pTransport?.close()
        live.hostJob?.cancel()
        live.compositor.release()
        if (live.role == "viewer") audioOutput.release()
        if (live.role == "host") {
            hostAnnotations.value = emptyList()
            hostLaserPoint.value = null
            appContext.getSystemService(ClipboardManager::class.java)?.removePrimaryClipChangedListener(clipboardListener)
        }
        _state.update { it.copy(latestRemoteClipboard = null) }
        var ended: ActiveSessionState? = null
        _state.update {
            ended = it.activeViewerSession?.takeIf { s -> s.sessionId == sessionId } ?: it.activeHostSession?.takeIf { s -> s.sessionId == sessionId }
            it.copy(
                activeViewerSession = it.activeViewerSession?.takeIf { s -> s.sessionId != sessionId },
                activeHostSession = it.activeHostSession?.takeIf { s -> s.sessionId != sessionId },
            )
        }
        val session = ended ?: return true
        val now = System.currentTimeMillis()
        val outgoingSide = session.role == "viewer"
        persistence.recordAuditEntry(
            AndroidSessionAuditEntry(
                auditId = "aud_${UUID.randomUUID().toString().take(8)}",
                startedAtUnixMs = session.startedAtUnixMs,
                endedAtUnixMs = now,
                durationSeconds = ((now - session.startedAtUnixMs) / 1000L).toInt().coerceAtLeast(1),
                direction = if (outgoingSide) "outgoing" else "incoming",
                remoteId = session.peerId,
                remoteFormattedId = session.peerFormattedId,
                remoteAlias = session.peerAlias,
                remoteDisplayName = session.peerDisplayName,
                folder = "Generale",
                operatorName = if (outgoingSide) identity.displayName else session.peerDisplayName,
                operatorDeviceId = if (outgoingSide) identity.id else session.peerId,
                wasUnattended = session.wasUnattended,
            ),
        )
        publishWorkspace()
        return true
    }

    fun sendEncrypted(live: LiveCipherSession, channel: String, json: JSONObject) {
        val data = live.cipher.encryptToBase64(json.toString().toByteArray(Charsets.UTF_8), channel)
        sendRelay(JSONObject().put("type", "e2e").put("sessionId", live.sessionId).put("sessionToken", live.sessionToken).put("channel", channel).put("data", data))
    }

    /** The display this host shares. */
    private fun localMonitor(): MonitorInfo {
        val metrics = appContext.resources.displayMetrics
        return MonitorInfo(0, "Schermo Android", 0, 0, metrics.widthPixels, metrics.heightPixels, true)
    }

    // ─── Remote session ─────────────────────────────────────────────────────
    //
    // End-to-end channels: "input" (pointer, wheel, keys, text, SAS), "control" (quality, privacy,
    // audio, monitor, mode), "state" (the host's answer to control), "clipboard", "chat",
    // "annotation", "p2p", "files". Frames, acks, mouse moves and keyframe requests travel as TRB1
    // binary frames (or P2P datagrams), their payload encrypted with the channel name as AAD.

    /** The viewer's session, when it may send input of [kind]: "input", "clipboard", "chat", ... */
    private fun viewerLive(allowed: (SessionPermissionsModel) -> Boolean = { true }): LiveCipherSession? {
        val session = _state.value.activeViewerSession ?: return null
        if (!allowed(session.permissions)) return null
        return liveSessions[session.sessionId]
    }

    private fun sendInput(json: JSONObject) {
        val live = viewerLive { it.allowInput } ?: return
        sendEncrypted(live, "input", json)
    }

    fun sendVirtualKeyTap(vk: Int, modifiers: List<Int> = emptyList()) =
        sendInput(JSONObject().put("kind", "key").put("vk", vk).put("modifiers", JSONArray(modifiers)))

    fun sendTextKeystrokes(text: String) = sendInput(JSONObject().put("kind", "text").put("text", text))

    fun sendWheel(delta: Int) = sendInput(JSONObject().put("kind", "wheel").put("delta", delta))

    fun sendPointerClick(nx: Double, ny: Double, button: Int) =
        sendInput(JSONObject().put("kind", "click").put("x", nx).put("y", ny).put("button", button))

    fun sendPointerDownUp(nx: Double, ny: Double, button: Int, isDown: Boolean) =
        sendInput(JSONObject().put("kind", if (isDown) "down" else "up").put("x", nx).put("y", ny).put("button", button))

    fun sendPointerMove(nx: Double, ny: Double) {
        val live = viewerLive { it.allowInput } ?: return
        val monitor = _state.value.activeViewerSession?.selectedMonitor ?: 0
        if (live.p2pTransport?.trySendMouseMove(monitor, nx, ny) == true) return
        sendBinary(live, BinaryRelayChannels.MOUSE_MOVE, Tdf2BinaryCodec.packMouseMovePayload(monitor, nx, ny))
    }

    fun sendAnnotationStroke(points: List<AnnotationPointModel>) = sendAnnotation(
        JSONObject().put("kind", "stroke").put("points", JSONArray(points.map { JSONArray().put(it.x).put(it.y) })),
    )

    fun sendAnnotationLaser(x: Double, y: Double) = sendAnnotation(JSONObject().put("kind", "laser").put("x", x).put("y", y))

    fun clearAnnotations() = sendAnnotation(JSONObject().put("kind", "clear"))

    private fun sendAnnotation(json: JSONObject) {
        val live = viewerLive { it.allowAnnotations } ?: return
        sendEncrypted(live, "annotation", json)
    }

    fun sendRemoteSas() = sendInput(JSONObject().put("kind", "sas"))

    private fun sendControl(allowed: (SessionPermissionsModel) -> Boolean, json: JSONObject) {
        val live = viewerLive(allowed) ?: return
        sendEncrypted(live, "control", json)
    }

    fun setRemotePrivacy(enabled: Boolean) = sendControl({ it.allowPrivacyScreen }, JSONObject().put("kind", "privacy").put("enabled", enabled))

    fun setSessionAudio(enabled: Boolean) {
        audioOutput.enabled = enabled
        updateSession(_state.value.activeViewerSession?.sessionId ?: return) { it.copy(audioEnabled = enabled) }
        sendControl({ it.allowAudio }, JSONObject().put("kind", "audio").put("enabled", enabled))
    }

    fun setSessionQuality(profile: String) = sendControl({ true }, JSONObject().put("kind", "quality").put("profile", profile))

    fun selectRemoteMonitor(index: Int) = sendControl({ true }, JSONObject().put("kind", "monitor").put("index", index))

    fun switchViewerMode(mode: String) {
        val session = _state.value.activeViewerSession ?: return
        if (mode == "files" && !session.permissions.allowFileTransfer) {
            toast("Trasferimento file non consentito in questa sessione.")
            return
        }
        updateSession(session.sessionId) { it.copy(mode = mode) }
        sendControl({ true }, JSONObject().put("kind", "mode").put("mode", mode))
    }

    fun sendClipboardText(text: String) {
        if (text.isEmpty()) return
        val live = viewerLive { it.allowClipboard } ?: return
        background { sendEncrypted(live, "clipboard", JSONObject().put("text", text)) }
        toast("Appunti inviati al dispositivo remoto.")
    }

    fun sendChatMessage(text: String) {
        val session = _state.value.activeViewerSession ?: _state.value.activeHostSession ?: return
        val live = liveSessions[session.sessionId] ?: return
        if (text.isBlank() || !session.permissions.allowChat) return
        val item = ChatItem(UUID.randomUUID().toString(), identity.id, identity.displayName, text.trim(), System.currentTimeMillis())
        updateSession(session.sessionId) { it.copy(chatMessages = it.chatMessages + item) }
        background {
            sendEncrypted(
                live, "chat",
                JSONObject().put("messageId", item.messageId).put("senderId", item.senderId).put("senderName", item.senderName)
                    .put("text", item.text).put("timestampUnixMs", item.timestampUnixMs),
            )
        }
    }

    /** Host side: what the app's window shows, drawn into a bitmap (MainActivity hands it in). */
    @Volatile
    var hostFrameSource: (() -> Bitmap?)? = null

    /** Host side: the viewer's annotations, drawn over the app's window while they last. */
    val hostAnnotations = MutableStateFlow<List<List<AnnotationPointModel>>>(emptyList())
    val hostLaserPoint = MutableStateFlow<AnnotationPointModel?>(null)

    private val audioOutput = TeleionAudioOutput()

    /** Applies [change] to whichever active session (viewer or host) has [sessionId]. */
    private fun updateSession(sessionId: String, change: (ActiveSessionState) -> ActiveSessionState) = _state.update {
        it.copy(
            activeViewerSession = it.activeViewerSession?.let { s -> if (s.sessionId == sessionId) change(s) else s },
            activeHostSession = it.activeHostSession?.let { s -> if (s.sessionId == sessionId) change(s) else s },
        )
    }

    private fun sendBinary(live: LiveCipherSession, channel: Byte, payload: ByteArray) {
        val encrypted = live.cipher.encrypt(payload, BinaryRelayChannels.toChannelName(channel))
        relaySocket?.send(Tdf2BinaryCodec.packTrb1(channel, live.sessionId, live.sessionToken, encrypted).toByteString())
    }

    private fun handleRelayBinary(bytes: ByteArray) {
        val trb = Tdf2BinaryCodec.tryUnpackTrb1(bytes) ?: return
        val live = liveSessions[trb.sessionId] ?: return
        val payload = try {
            live.cipher.decrypt(trb.payload, BinaryRelayChannels.toChannelName(trb.channelCode))
        } catch (_: Exception) {
            return
        }
        when (trb.channelCode) {
            BinaryRelayChannels.TDF2_FRAME -> if (live.role == "viewer") onViewerFrame(live, payload)
            BinaryRelayChannels.FRAME_ACK -> onFrameAck(live, payload)
            BinaryRelayChannels.MOUSE_MOVE -> onHostMouseMove(live, payload)
            BinaryRelayChannels.CURSOR_UPDATE -> onViewerCursor(live, payload)
            BinaryRelayChannels.KEYFRAME_REQUEST -> live.forceNextKeyframe.set(true)
        }
    }

    // Viewer: frames in, acks and keyframe requests out.

    private fun onViewerFrame(live: LiveCipherSession, tdf2: ByteArray) {
        val frame = Tdf2BinaryCodec.tryUnpackTdf2(tdf2) ?: return requestViewerKeyframeThrottled(live)
        val received = System.currentTimeMillis()
        val composited = live.compositor.applyTdf2Frame(frame)
        val ack = Tdf2BinaryCodec.packBinaryFrameAck(frame.sequence, frame.capturedAtUnixMs, received)
        if (live.p2pTransport?.trySendDatagram(P2pDatagramChannels.FRAME_ACK, ack) != true) sendBinary(live, BinaryRelayChannels.FRAME_ACK, ack)
        val fps = synchronized(live.frameTimes) {
            live.frameTimes.addLast(received)
            while (live.frameTimes.first() < received - 1_000) live.frameTimes.removeFirst()
            live.frameTimes.size.toDouble()
        }
        updateSession(live.sessionId) {
            it.copy(
                frameWidth = frame.fullWidth, frameHeight = frame.fullHeight, frameSequence = frame.sequence,
                latestFrameBitmap = composited.snapshotBitmap ?: it.latestFrameBitmap, latestJpegBytes = composited.fallbackJpegBytes,
                cursorVisible = frame.cursorVisible, cursorX = frame.cursorNormX.toFloat(), cursorY = frame.cursorNormY.toFloat(),
                fps = fps, latencyMs = shownLatency(live, it, (received - frame.capturedAtUnixMs).toInt().coerceAtLeast(1)),
            )
        }
    }

    private fun onViewerCursor(live: LiveCipherSession, payload: ByteArray) {
        val (visible, x, y) = Tdf2BinaryCodec.tryDecodeCursorPayload(payload) ?: return
        updateSession(live.sessionId) { it.copy(cursorVisible = visible, cursorX = x.toFloat(), cursorY = y.toFloat()) }
    }

    fun handleIncomingP2pFrame(live: LiveCipherSession, rawBytes: ByteArray) = onViewerFrame(live, rawBytes)

    fun requestViewerKeyframeThrottled(live: LiveCipherSession, force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && now - live.lastKeyframeRequestMs < KEYFRAME_REQUEST_INTERVAL_MS) return
        live.lastKeyframeRequestMs = now
        val payload = byteArrayOf(1)
        if (live.p2pTransport?.trySendDatagram(P2pDatagramChannels.KEYFRAME_REQ, payload) != true) sendBinary(live, BinaryRelayChannels.KEYFRAME_REQUEST, payload)
    }

    // Host: frames out from the app's window, input and controls in.

    private fun onFrameAck(live: LiveCipherSession, payload: ByteArray) {
        val (sequence, capturedAt, _) = Tdf2BinaryCodec.tryUnpackBinaryFrameAck(payload) ?: return
        live.ackWindow.recordAckReceived(sequence)
        val rtt = (System.currentTimeMillis() - capturedAt).toInt().coerceAtLeast(1)
        updateSession(live.sessionId) { it.copy(latencyMs = shownLatency(live, it, rtt)) }
    }

    /** [measured] through the relay; while direct, the P2P link's smoothed RTT (rounded, at least 1 ms). */
    private fun shownLatency(live: LiveCipherSession, session: ActiveSessionState, measured: Int): Int =
        if (session.transportMode != "P2P UDP") measured
        else live.p2pTransport?.smoothedRttMs?.roundToInt()?.coerceAtLeast(1) ?: session.latencyMs

    private fun startHostStreaming(live: LiveCipherSession) {
        live.hostJob = scope.launch {
            while (liveSessions.containsKey(live.sessionId)) {
                val session = _state.value.activeHostSession?.takeIf { it.sessionId == live.sessionId } ?: break
                if (session.mode == "desktop" && live.ackWindow.tryAcquireEncoding()) {
                    try {
                        val bitmap = hostFrameSource?.invoke()
                        if (bitmap != null) {
                            val force = live.forceNextKeyframe.getAndSet(false) or live.ackWindow.consumeRecoveryKeyframeFlag()
                            val packet = live.encoder.encodeBitmapFrame(bitmap, session.qualityProfile, force, session.selectedMonitor)
                            if (packet != null) {
                                if (live.p2pTransport?.trySendFrame(packet.tdf2Bytes) != true) sendBinary(live, BinaryRelayChannels.TDF2_FRAME, packet.tdf2Bytes)
                                live.ackWindow.recordFrameSent(packet.sequence)
                            }
                        }
                    } finally {
                        live.ackWindow.releaseEncoding()
                    }
                }
                delay(frameIntervalMs(session.qualityProfile))
            }
        }
    }

    private fun frameIntervalMs(profile: String): Long = when (profile) {
        "fast" -> 66L
        "ultra" -> 200L
        "best" -> 150L
        else -> 100L
    }

    private fun onHostMouseMove(live: LiveCipherSession, payload: ByteArray) {
        val (_, x, y) = Tdf2BinaryCodec.tryDecodeMouseMovePayload(payload) ?: return
        if (hostAllows(live) { it.allowInput }) TeleionAccessibilityService.instance?.pointerMove(x, y)
    }

    private fun hostAllows(live: LiveCipherSession, allowed: (SessionPermissionsModel) -> Boolean): Boolean {
        val session = _state.value.activeHostSession ?: return false
        return session.sessionId == live.sessionId && allowed(session.permissions)
    }

    /** Host side: remote input goes through the app's accessibility service when it is enabled. */
    private fun onHostInput(live: LiveCipherSession, json: JSONObject) {
        if (!hostAllows(live) { it.allowInput }) return
        val service = TeleionAccessibilityService.instance ?: return
        val x = json.optDouble("x", 0.5)
        val y = json.optDouble("y", 0.5)
        when (json.optString("kind")) {
            "click" -> if (json.optInt("button") == 2) service.longPress(x, y) else service.tap(x, y)
            "down" -> service.pointerDown(x, y)
            "up" -> service.pointerUp(x, y)
            "wheel" -> service.scroll(json.optInt("delta"))
            "text" -> service.typeText(json.optString("text"))
            "key" -> if (json.optJSONArray("modifiers")?.length() ?: 0 == 0) service.key(json.optInt("vk"))
            // SAS and the Win key cannot be injected on Android: ignored.
        }
    }

    private fun onHostControl(live: LiveCipherSession, json: JSONObject) {
        val session = _state.value.activeHostSession?.takeIf { it.sessionId == live.sessionId } ?: return
        val next = when (json.optString("kind")) {
            "quality" -> session.copy(qualityProfile = json.optString("profile", session.qualityProfile))
            "privacy" -> if (session.permissions.allowPrivacyScreen) session.copy(privacyShieldActive = json.optBoolean("enabled")) else session
            "audio" -> session.copy(audioEnabled = json.optBoolean("enabled"))
            "monitor" -> session.copy(selectedMonitor = json.optInt("index").coerceIn(0, session.monitors.size - 1))
            "mode" -> session.copy(mode = json.optString("mode", session.mode).takeIf { it != "files" || session.permissions.allowFileTransfer } ?: session.mode)
            else -> return
        }
        live.forceNextKeyframe.set(true)
        updateSession(live.sessionId) { next }
        sendEncrypted(
            live, "state",
            JSONObject().put("qualityProfile", next.qualityProfile).put("privacyShieldActive", next.privacyShieldActive)
                .put("audioEnabled", next.audioEnabled).put("selectedMonitor", next.selectedMonitor).put("mode", next.mode),
        )
    }

    private fun onHostAnnotation(live: LiveCipherSession, json: JSONObject) {
        if (!hostAllows(live) { it.allowAnnotations }) return
        when (json.optString("kind")) {
            "stroke" -> {
                val arr = json.optJSONArray("points") ?: return
                val stroke = (0 until arr.length()).map { i -> arr.getJSONArray(i).let { AnnotationPointModel(it.getDouble(0), it.getDouble(1)) } }
                hostAnnotations.update { it + listOf(stroke) }
            }
            "laser" -> {
                val point = AnnotationPointModel(json.optDouble("x"), json.optDouble("y"))
                hostLaserPoint.value = point
                scope.launch {
                    delay(LASER_LIFETIME_MS)
                    hostLaserPoint.compareAndSet(point, null)
                }
            }
            "clear" -> hostAnnotations.value = emptyList()
        }
    }

    private fun onClipboard(live: LiveCipherSession, text: String) {
        val session = _state.value.activeViewerSession?.takeIf { it.sessionId == live.sessionId }
            ?: _state.value.activeHostSession?.takeIf { it.sessionId == live.sessionId } ?: return
        if (!session.permissions.allowClipboard) return
        lastRemoteClipboard = text
        _state.update { it.copy(latestRemoteClipboard = text) }
        if (live.role == "host") mainHandler.post {
            appContext.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Teleion", text))
        }
    }

    /** Host side: this device's clipboard goes to the viewer (not what the viewer just sent). */
    private val clipboardListener = ClipboardManager.OnPrimaryClipChangedListener {
        val host = _state.value.activeHostSession ?: return@OnPrimaryClipChangedListener
        val live = liveSessions[host.sessionId] ?: return@OnPrimaryClipChangedListener
        val text = appContext.getSystemService(ClipboardManager::class.java)?.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(appContext)?.toString().orEmpty()
        if (text.isNotEmpty() && text != lastRemoteClipboard && host.permissions.allowClipboard) {
            background { sendEncrypted(live, "clipboard", JSONObject().put("text", text)) }
        }
    }

    @Volatile
    private var lastRemoteClipboard: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun onChat(live: LiveCipherSession, json: JSONObject) {
        val item = ChatItem(
            json.optString("messageId"), json.optString("senderId"), json.optString("senderName"),
            json.optString("text"), json.optLong("timestampUnixMs", System.currentTimeMillis()),
        )
        updateSession(live.sessionId) { if (it.permissions.allowChat) it.copy(chatMessages = it.chatMessages + item) else it }
    }

    // Direct P2P link: candidates go end to end on "p2p"; once direct, frames, acks, mouse moves,
    // cursor, keyframe requests and audio use UDP, and everything falls back to the relay when it drops.

    private fun startP2p(live: LiveCipherSession) {
        val p2p = AndroidPeerDirectUdpTransport(
            live.cipher,
            onDirectStateChanged = P2pStateUpdater(live, this),
            onFrameReceived = P2pFrameHandler(live, this),
            onDatagramReceived = { channel, payload -> onP2pDatagram(live, channel, payload) },
            onPacketLossDetected = P2pKeyframeRequester(live, this),
        )
        live.p2pTransport = p2p
        scope.launch { sendP2pCandidates(p2p, persistence.relayUrl, live, this@TeleionClientEngine) }
    }

    private fun onP2pCandidates(live: LiveCipherSession, json: JSONObject) {
        val arr = json.optJSONArray("candidates") ?: return
        // A relay on a loopback address means a local run: both peers are on this machine.
        val localRun = runCatching { InetAddress.getByName(URI(persistence.relayUrl).host).isLoopbackAddress }.getOrDefault(false)
        val candidates = (0 until arr.length()).map { P2pCandidateModel.fromJson(arr.getJSONObject(it)) }
            .filter { !localRun || runCatching { InetAddress.getByName(it.address).isLoopbackAddress }.getOrDefault(false) }
        live.p2pTransport?.startPunching(json.optString("sessionNonce"), candidates)
    }

    private fun onP2pDatagram(live: LiveCipherSession, channel: Byte, payload: ByteArray) {
        when (channel) {
            P2pDatagramChannels.MOUSE_MOVE -> onHostMouseMove(live, payload)
            P2pDatagramChannels.FRAME_ACK -> onFrameAck(live, payload)
            P2pDatagramChannels.CURSOR_POS -> onViewerCursor(live, payload)
            P2pDatagramChannels.KEYFRAME_REQ -> live.forceNextKeyframe.set(true)
            P2pDatagramChannels.AUDIO -> if (live.role == "viewer") Tdf2BinaryCodec.tryUnpackAudioDatagram(payload)?.let(audioOutput::playPacket)
        }
    }

    private fun onSessionMessage(live: LiveCipherSession, channel: String, json: JSONObject) {
        when (channel) {
            "p2p" -> onP2pCandidates(live, json)
            "input" -> onHostInput(live, json)
            "control" -> onHostControl(live, json)
            "state" -> updateSession(live.sessionId) {
                it.copy(
                    qualityProfile = json.optString("qualityProfile", it.qualityProfile),
                    privacyShieldActive = json.optBoolean("privacyShieldActive", it.privacyShieldActive),
                    selectedMonitor = json.optInt("selectedMonitor", it.selectedMonitor),
                    mode = json.optString("mode", it.mode),
                )
            }
            "annotation" -> onHostAnnotation(live, json)
            "clipboard" -> onClipboard(live, json.optString("text"))
            "chat" -> onChat(live, json)
            "files" -> if (live.role == "host") onHostFiles(live, json) else onViewerFiles(live, json)
        }
    }

    // Files mode: the viewer browses the host's shared folder; transfers travel on "files" in chunks.

    private fun sendFiles(json: JSONObject) {
        val live = viewerLive { it.allowFileTransfer } ?: return toast("Trasferimento file non consentito in questa sessione.")
        sendEncrypted(live, "files", json)
    }

    fun requestRemoteDirectory(path: String) {
        val session = _state.value.activeViewerSession ?: return
        updateSession(session.sessionId) { it.copy(remoteDirectory = it.remoteDirectory.copy(loading = true)) }
        sendFiles(JSONObject().put("op", "list").put("path", path))
    }

    fun createRemoteFolder(name: String) {
        val dir = _state.value.activeViewerSession?.remoteDirectory?.currentPath ?: return
        sendFiles(JSONObject().put("op", "mkdir").put("path", dir).put("name", name))
    }

    fun downloadRemoteFile(entry: RemoteFileEntry) = sendFiles(JSONObject().put("op", "download").put("path", entry.fullPath))

    fun uploadLocalFile(remoteDir: String, fileName: String, open: () -> InputStream?) {
        val live = viewerLive { it.allowFileTransfer } ?: return toast("Trasferimento file non consentito in questa sessione.")
        background {
            val transferId = UUID.randomUUID().toString()
            val input = open() ?: throw IOException("File non leggibile: $fileName")
            input.use { stream ->
                sendEncrypted(live, "files", JSONObject().put("op", "upload_begin").put("transferId", transferId).put("path", remoteDir).put("name", fileName))
                sendFileChunks(live, stream) { JSONObject().put("op", "upload_chunk").put("transferId", transferId) }
            }
        }
    }

    /** Sends [stream] in FILE_CHUNK_BYTES pieces: each is [header] plus its Base64 data and whether it is the last. */
    private fun sendFileChunks(live: LiveCipherSession, stream: InputStream, header: () -> JSONObject) {
        val buffer = ByteArray(FILE_CHUNK_BYTES)
        while (true) {
            val read = stream.readNBytes(buffer, 0, buffer.size)
            val last = read < buffer.size
            sendEncrypted(live, "files", header().put("data", Base64.getEncoder().encodeToString(buffer.copyOf(read))).put("last", last))
            if (last) break
        }
    }

    private val hostSandbox by lazy { HostSafeFileSandbox(File(rootDir, "shared")) }
    private val transfers = ConcurrentHashMap<String, Pair<File, java.io.OutputStream>>()

    /** The sandbox-relative form of [file], which the viewer uses as its path ("/" is the root). */
    private fun relativePath(file: File): String =
        file.canonicalFile.relativeTo(hostSandbox.rootDir).path.replace(File.separatorChar, '/').ifEmpty { "/" }

    private fun listing(dir: File): JSONObject {
        val entries = JSONArray()
        dir.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase(Locale.ROOT) })).forEach {
            entries.put(
                JSONObject().put("name", it.name).put("fullPath", relativePath(it)).put("isDirectory", it.isDirectory)
                    .put("sizeBytes", if (it.isDirectory) 0L else it.length()),
            )
        }
        val path = relativePath(dir)
        val parent = if (path == "/") null else relativePath(dir.parentFile!!)
        return JSONObject().put("op", "listing").put("path", path).put("parentPath", parent ?: JSONObject.NULL).put("entries", entries)
    }

    /** Host side: answers from its shared folder, never outside it, and only when files are allowed. */
    private fun onHostFiles(live: LiveCipherSession, json: JSONObject) {
        val reply = try {
            if (!hostAllows(live) { it.allowFileTransfer }) throw SecurityException("Trasferimento file non consentito.")
            when (json.optString("op")) {
                "list" -> listing(hostSandbox.resolveSafePath(json.optString("path")).also { if (!it.isDirectory) throw IOException("Cartella inesistente.") })
                "mkdir" -> {
                    val dir = hostSandbox.resolveSafeChild(json.optString("path"), json.optString("name"))
                    if (!dir.mkdirs() && !dir.isDirectory) throw IOException("Impossibile creare la cartella.")
                    listing(dir.parentFile!!).put("notice", "Cartella creata: ${dir.name}")
                }
                "download" -> {
                    val file = hostSandbox.resolveSafePath(json.optString("path"), allowRootAliases = false)
                    if (!file.isFile) throw IOException("File inesistente.")
                    val transferId = UUID.randomUUID().toString()
                    file.inputStream().use { stream ->
                        sendFileChunks(live, stream) { JSONObject().put("op", "file_chunk").put("transferId", transferId).put("name", file.name) }
                    }
                    return
                }
                "upload_begin" -> {
                    val target = hostSandbox.resolveSafeChild(json.optString("path"), json.optString("name"))
                    transfers[json.getString("transferId")] = target to target.outputStream()
                    return
                }
                "upload_chunk" -> {
                    val (target, out) = transfers[json.optString("transferId")] ?: return
                    out.write(Base64.getDecoder().decode(json.optString("data")))
                    if (!json.optBoolean("last")) return
                    out.close()
                    transfers.remove(json.optString("transferId"))
                    listing(target.parentFile!!).put("notice", "Caricato sul dispositivo: ${target.name}")
                }
                else -> return
            }
        } catch (e: Exception) {
            JSONObject().put("op", "error").put("message", e.message ?: "Operazione sui file non riuscita.")
        }
        sendEncrypted(live, "files", reply)
    }

    /** Viewer side: listings, downloaded chunks (into the device's Downloads folder) and refusals. */
    private fun onViewerFiles(live: LiveCipherSession, json: JSONObject) {
        when (json.optString("op")) {
            "listing" -> {
                val arr = json.optJSONArray("entries") ?: JSONArray()
                val entries = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                    RemoteFileEntry(it.optString("name"), it.optString("fullPath"), it.optBoolean("isDirectory"), it.optBoolean("isDrive"), it.optLong("sizeBytes"))
                }
                val parent = if (json.isNull("parentPath")) null else json.optString("parentPath")
                updateSession(live.sessionId) {
                    it.copy(
                        remoteDirectory = RemoteDirectoryState(json.optString("path"), parent, entries, loading = false),
                        lastTransferNotice = json.optString("notice").ifBlank { it.lastTransferNotice },
                    )
                }
            }
            "file_chunk" -> {
                val transferId = json.optString("transferId")
                val (file, out) = transfers.getOrPut(transferId) {
                    val dir = downloadsDir().also { it.mkdirs() }
                    val name = hostSandbox.sanitizeSingleName(json.optString("name")) ?: "download"
                    File(dir, name).let { it to it.outputStream() }
                }
                out.write(Base64.getDecoder().decode(json.optString("data")))
                if (json.optBoolean("last")) {
                    out.close()
                    transfers.remove(transferId)
                    updateSession(live.sessionId) { it.copy(lastTransferNotice = "Scaricato in Download: ${file.name}") }
                }
            }
            "error" -> updateSession(live.sessionId) {
                it.copy(lastTransferNotice = "Rifiutato: ${json.optString("message")}", remoteDirectory = it.remoteDirectory.copy(loading = false))
            }
        }
    }

    /** The device's Downloads folder. */
    internal fun downloadsDir(): File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    // ─── Team vault, updates ────────────────────────────────────────────────
    //
    // Team vault over HTTP at <relay URL without /ws>/team-vault?vaultId=<id>, with
    // "Authorization: Bearer <authTokenHex>"; the relay keeps the envelope without reading it:
    //   GET → 200 {vaultId, revision, envelope}, or 404 while the vault has no document
    //   PUT {revision, envelope} → 200, or 409 {revision} unless revision is the stored one + 1
    //   another token for the same vaultId → 403

    private val teamVaultLock = Mutex()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    fun configureTeamVault(name: String, passphrase: String, share: Boolean) = background {
        // A passphrase shorter than 8 characters throws here, and its message becomes the toast.
        val keys = TeleionTeamVaultCrypto.deriveKeyMaterial(passphrase)
        teamVaultLock.withLock {
            credentials.saveTeamVaultPassphrase(passphrase)
            synchronized(persistence) {
                persistence.teamVault = persistence.teamVault.copy(
                    enabled = true,
                    vaultName = name.trim().ifBlank { persistence.teamVault.vaultName },
                    shareSavedPasswords = share,
                    vaultId = keys.vaultId,
                    lastSyncError = null,
                )
                persistence.save()
            }
            publishWorkspace()
            syncTeamVault(keys, manual = true)
        }
    }

    fun syncTeamVaultNow(manual: Boolean) = background {
        if (!persistence.teamVault.enabled) {
            if (manual) toast("Configura prima il Team Vault.")
            return@background
        }
        val passphrase = credentials.tryLoadTeamVaultPassphrase()
        if (passphrase == null) {
            recordTeamVaultError("Passphrase del Team Vault non disponibile: configura di nuovo il vault.")
            return@background
        }
        val keys = TeleionTeamVaultCrypto.deriveKeyMaterial(passphrase)
        teamVaultLock.withLock { syncTeamVault(keys, manual) }
    }

    fun disconnectTeamVault() = background {
        teamVaultLock.withLock {
            credentials.clearTeamVaultPassphrase()
            synchronized(persistence) {
                persistence.teamVault = AndroidTeamVaultStatus(vaultName = persistence.teamVault.vaultName)
                persistence.save()
            }
        }
        publishWorkspace()
        toast("Team Vault disconnesso.")
    }

    /** Pulls and merges the remote document, then pushes the merged one; the caller holds teamVaultLock. */
    private fun syncTeamVault(keys: TeamVaultKeyMaterial, manual: Boolean) {
        val vaultId = persistence.teamVault.vaultId.ifBlank { keys.vaultId }
        val url = "${TeleionTeamVaultCrypto.buildVaultEndpointBaseUrl(persistence.relayUrl)}?vaultId=$vaultId"
        try {
            var revision = pullTeamVault(keys, url) + 1
            var conflicts = 0
            // 409: another device wrote first, so its document is merged and the push tried again.
            while (!pushTeamVault(keys, url, revision)) {
                if (++conflicts >= 3) error("la revisione remota continua a cambiare")
                revision = pullTeamVault(keys, url) + 1
            }
            synchronized(persistence) {
                persistence.teamVault = persistence.teamVault.copy(
                    lastRevision = revision,
                    lastSyncedUnixMs = System.currentTimeMillis(),
                    lastSyncError = null,
                )
                persistence.save()
            }
            publishWorkspace()
            if (manual) toast("Team Vault sincronizzato.")
        } catch (e: Exception) {
            // A wrong passphrase shows up as a refused token or as a document that does not decrypt.
            recordTeamVaultError(
                if (e is GeneralSecurityException) "Passphrase del Team Vault errata."
                else "Sincronizzazione Team Vault non riuscita: ${e.message ?: e.javaClass.simpleName}",
            )
        }
    }

    private fun recordTeamVaultError(message: String) {
        synchronized(persistence) {
            persistence.teamVault = persistence.teamVault.copy(lastSyncError = message)
            persistence.save()
        }
        publishWorkspace()
        toast(message)
    }

    /** GETs, decrypts and merges the remote document; returns its revision, 0 while there is none. */
    private fun pullTeamVault(keys: TeamVaultKeyMaterial, url: String): Long {
        val request = Request.Builder().url(url).header("Authorization", "Bearer ${keys.authTokenHex}").build()
        http.newCall(request).execute().use { res ->
            if (res.code == 404) return 0L
            checkTeamVaultResponse(res.code)
            val body = JSONObject(res.body?.string().orEmpty())
            val envelope = body.getJSONObject("envelope")
            val imported = persistence.mergeTeamVaultDocument(TeleionTeamVaultCrypto.decryptJsonDocument(keys, envelope))
            if (persistence.teamVault.shareSavedPasswords) credentials.importSharedCredentials(imported)
            return body.optLong("revision", envelope.optLong("revision", 0L))
        }
    }

    /** PUTs the workspace as [revision]; false when the relay holds another revision (409). */
    private fun pushTeamVault(keys: TeamVaultKeyMaterial, url: String, revision: Long): Boolean {
        val shared = if (persistence.teamVault.shareSavedPasswords) credentials.exportSharedCredentials() else emptyList()
        val doc = persistence.exportTeamVaultDocument(identity.id, shared)
        val body = JSONObject()
            .put("revision", revision)
            .put("envelope", TeleionTeamVaultCrypto.encryptJsonDocument(keys, revision, doc))
        val request = Request.Builder().url(url).header("Authorization", "Bearer ${keys.authTokenHex}")
            .put(body.toString().toRequestBody(jsonMediaType)).build()
        http.newCall(request).execute().use { res ->
            if (res.code == 409) return false
            checkTeamVaultResponse(res.code)
            return true
        }
    }

    /** 401 and 403 mean the token of this passphrase is not the vault's one. */
    private fun checkTeamVaultResponse(code: Int) {
        if (code == 401 || code == 403) throw GeneralSecurityException("HTTP $code")
        if (code !in 200..299) error("HTTP $code")
    }

    private val updater = AndroidAppUpdater(
        stagingRootDir = rootDir,
        manifestUrl = updateManifestUrl?.trim()?.ifBlank { null } ?: OFFICIAL_ANDROID_MANIFEST_URL,
        currentVersion = CURRENT_ANDROID_VERSION_NAME,
        currentVersionCode = CURRENT_ANDROID_VERSION_CODE,
        onSnapshotChanged = { snapshot ->
            _state.update {
                it.copy(
                    updateStatus = snapshot,
                    pendingInstallApkPath = snapshot.verifiedApkPath.takeIf { snapshot.state == "ready_to_install" },
                )
            }
        },
    )
    private val updateDownloadLock = Mutex()

    /** Checks only when asked: nothing checks for updates by itself. */
    fun checkForAppUpdates(manual: Boolean) = background {
        updater.checkForUpdates(manual)
    }

    fun requestAndroidUpdateDownload() = downloadAppUpdate()

    /** Downloads and verifies the APK; once it is ready the screens install it through onInstallVerifiedApk. */
    fun downloadAndInstallAppUpdate() = downloadAppUpdate()

    private fun downloadAppUpdate() = background {
        // A second tap while a download runs does nothing.
        if (!updateDownloadLock.tryLock()) return@background
        try {
            updater.downloadAndVerifyApk()
        } catch (e: SecurityException) {
            // The updater has already deleted the file and moved to "error" with its own message.
            toast(updater.snapshot.statusMessage)
        } finally {
            updateDownloadLock.unlock()
        }
    }

    /** Stops background work; the activity calls it when it is destroyed for good. */
    fun shutdown() {
        stopped = true
        relayGeneration++
        relaySocket?.close(1000, null)
        liveSessions.keys.toList().forEach { disconnectSession(it) }
        scope.cancel()
    }

    init {
        connectRelay()
        startPresenceLoop()
    }

    companion object {
        private const val RECONNECT_DELAY_MS = 3_000L
        private const val PRESENCE_INTERVAL_MS = 5_000L
        private const val KEYFRAME_REQUEST_INTERVAL_MS = 500L
        private const val LASER_LIFETIME_MS = 1_500L
        private const val FILE_CHUNK_BYTES = 48 * 1024

        /** 6×0xFF, then the six MAC bytes sixteen times; a malformed MAC throws IllegalArgumentException. */
        fun buildMagicPacket(mac: String): ByteArray {
            val hex = mac.trim().split(':', '-', '.').joinToString("").takeIf { it.length == 12 }
                ?: mac.trim().takeIf { it.length == 12 }
                ?: throw IllegalArgumentException("MAC")
            val macBytes = ByteArray(6) { i -> hex.substring(i * 2, i * 2 + 2).toIntOrNull(16)?.toByte() ?: throw IllegalArgumentException("MAC") }
            return ByteArray(6) { 0xFF.toByte() } + ByteArray(16 * 6) { i -> macBytes[i % 6] }
        }
    }
}

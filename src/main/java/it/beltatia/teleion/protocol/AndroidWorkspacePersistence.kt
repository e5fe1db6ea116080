/*
 * Holds the Android workstation's local state in public fields and mirrors it to a single JSON
 * file under rootDir: relay, quality, the unattended verifier, favorites, recents, contacts,
 * tombstones, folders, tunnel presets, the audit log and team vault status. The constructor
 * creates the directory and calls load to fill the fields. Each mutating method changes the
 * collections and then calls save, which rewrites the whole file through a temp file and a
 * replacing move. The unattended salt and hash are plain fields only in memory; on disk they are
 * joined as "salt|hash", wrapped by the key protector with a fixed AAD string, and stored as
 * Base64. Team vault export builds a separate document from the same fields, and merge folds a
 * remote document back in and then saves.
 */
package it.beltatia.teleion.protocol

import it.beltatia.teleion.crypto.AndroidSavedCredentialsStore
import it.beltatia.teleion.crypto.AtRestKeyProtector
import it.beltatia.teleion.crypto.TeleionDeviceIdentity
import it.beltatia.teleion.crypto.TeleionKeyStoreProtector
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale

/**
 * Persistenza locale della workstation Android (preferiti, recenti, viewer quality, relay,
 * modalità unattended).
 * Salvato in JSON nella directory indicata.
 *
 * Il verificatore della modalità unattended (salt|hash) viene avvolto con [AtRestKeyProtector]
 * (default: [TeleionKeyStoreProtector.resolveDefault]) prima di essere scritto nel JSON nel campo
 * `unattendedVerifierWrappedB64`, e srotolato solo in RAM da [load].
 */
class AndroidWorkspacePersistence(
    private val rootDir: File,
    customProtector: AtRestKeyProtector? = null,
) {
    /**
     * Fixed file name; save writes a sibling ".tmp" file in the same directory and moves it over
     * this path.
     */
    private val file = File(rootDir, "workspace-android.json")
    /**
     * The same protector instance wraps the verifier in save and unwraps it in load. If a file's
     * wrapped value cannot be unwrapped by it, load blanks salt and hash instead of failing.
     */
    private val keyProtector: AtRestKeyProtector = customProtector
        ?: TeleionKeyStoreProtector.resolveDefault(rootDir)
    /**
     * This AAD is passed unchanged to both wrap and unwrap, so editing it here changes both calls
     * together.
     */
    private val unattendedAad = "teleion-workspace-unattended-v2"

    /**
     * Same literal that load falls back to when the stored relay is missing or rejected.
     */
    var relayUrl: String = "wss://relay.example/teleion/ws"
    var defaultQuality: String = "balanced"
    var unattendedEnabled: Boolean = false

    // Salt e hash esposti in RAM-only dopo aver srotolato il wrap at-rest.
    var unattendedSaltB64: String = ""
    /**
     * save wraps the verifier only when both this and the salt are non-blank; otherwise it writes
     * an empty string for the wrapped field.
     */
    var unattendedHashB64: String = ""

    /**
     * Being a LinkedHashSet, duplicates from the file collapse and insertion order is kept in the
     * saved array.
     */
    val favorites: LinkedHashSet<String> = linkedSetOf()
    /**
     * recordRecent inserts at index 0, so the first 25 that save writes are the most recently
     * recorded entries. The list itself is not trimmed in memory.
     */
    val recents: MutableList<SavedDeskEntry> = mutableListOf()
    /**
     * Merge treats ids case-insensitively, lowercasing them as map keys.
     */
    val contacts: MutableList<SavedDeskEntry> = mutableListOf()
    /**
     * Tombstones: load refills this set, merge only adds to it, and nothing here removes an id.
     */
    val deletedContactIds: LinkedHashSet<String> = linkedSetOf()
    /**
     * Seeded defaults; load and merge only add names, so these five are always present after
     * either call.
     */
    val folders: LinkedHashSet<String> = linkedSetOf("Tutti", "Ufficio", "Produzione", "Clienti", "Impianti")
    // Tunnel presets conservati come JSONArray grezzo
    var tunnelPresetsRawJson: JSONArray = JSONArray()
    // Audit sessioni operative — max 500 entries (più vecchie rimosse)
    val auditEntries: MutableList<AndroidSessionAuditEntry> = mutableListOf()
    // Stato del team vault condiviso
    var teamVault: AndroidTeamVaultStatus = AndroidTeamVaultStatus()

    /**
     * Runs after every property initializer above, because Kotlin initializes in textual order;
     * load would otherwise touch fields that are not yet set.
     */
    init {
        rootDir.mkdirs()
        load()
    }

    @Synchronized
    fun load() {
        // With no file, the defaults above stay in place and nothing is written.
        if (!file.exists()) return
        var needsSave = false
        val obj: JSONObject
        // Any failure in this block, such as an unreadable file or malformed JSON, returns without
        // touching the collections, so they keep their current values.
        try {
            obj = JSONObject(file.readText(Charsets.UTF_8))
            // Relay vuoti, legacy o locali tornano al relay predefinito.
            val relay = obj.optString("relayUrl", "wss://relay.example/teleion/ws").trim()
            relayUrl = if (relay.isBlank() ||
                relay.equals("wss://teleion.203-0-113-1.sslip.io/ws", ignoreCase = true) ||
                relay.contains("127.0.0.1") ||
                relay.contains("localhost")
            ) "wss://relay.example/teleion/ws" else relay
            defaultQuality = obj.optString("defaultQuality", "balanced")
            unattendedEnabled = obj.optBoolean("unattendedEnabled", false)
            // Prova prima il wrapped (formato v2), fallback al vecchio plain-text
            // per migrare automaticamente workspace JSON precedenti.
            val wrappedB64 = obj.optString("unattendedVerifierWrappedB64", "")
            // The value is split at the first '|' only. If the plaintext has no '|', neither field
            // is assigned. Bad Base64 or a failed unwrap lands in the catch, which blanks both
            // fields.
            if (wrappedB64.isNotBlank()) {
                try {
                    val wrapped = Base64.getDecoder().decode(wrappedB64)
                    val plain = keyProtector.unwrap(wrapped, unattendedAad)
                    val parts = String(plain, Charsets.UTF_8).split('|', limit = 2)
                    if (parts.size == 2) {
                        unattendedSaltB64 = parts[0]
                        unattendedHashB64 = parts[1]
                    }
                } catch (_: Exception) {
                    unattendedSaltB64 = ""
                    unattendedHashB64 = ""
                }
            } else {
                // Migrazione legacy: il vecchio formato scriveva salt e hash in chiaro.
                unattendedSaltB64 = obj.optString("unattendedSaltB64", "")
                unattendedHashB64 = obj.optString("unattendedHashB64", "")
                // Only a complete legacy pair triggers the save at the end of load. That save
                // writes just the wrapped field, because it builds a fresh object without the
                // plain keys.
                needsSave = unattendedSaltB64.isNotBlank() && unattendedHashB64.isNotBlank()
            }
        } catch (_: Exception) { return }
        // Each collection is cleared just before it is refilled. An exception partway through is
        // swallowed, so collections already processed hold the file's data and later ones keep
        // their previous contents.
        try {
            favorites.clear()
            obj.optJSONArray("favorites")?.let { arr ->
                for (i in 0 until arr.length()) favorites += arr.getString(i)
            }
            recents.clear()
            obj.optJSONArray("recents")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Elements that are not JSON objects are skipped silently.
                    arr.optJSONObject(i)?.let { recents += SavedDeskEntry.fromJson(it) }
                }
            }
            contacts.clear()
            obj.optJSONArray("contacts")?.let { arr ->
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { contacts += SavedDeskEntry.fromJson(it) }
                }
            }
            deletedContactIds.clear()
            obj.optJSONArray("deletedContactIds")?.let { arr ->
                for (i in 0 until arr.length()) deletedContactIds += arr.getString(i)
            }
            // Folders are not cleared, so names from the file are added on top of the defaults;
            // blank names are ignored.
            obj.optJSONArray("folders")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val folder = arr.optString(i, "").trim()
                    if (folder.isNotEmpty()) folders += folder
                }
            }
            // Kept as the raw array without validation; merge is the only code here that looks
            // inside it.
            tunnelPresetsRawJson = obj.optJSONArray("tunnelPresets") ?: JSONArray()
            // Loaded in full with no cap; the 500 limit is applied by save, recordAuditEntry and
            // merge.
            auditEntries.clear()
            obj.optJSONArray("auditEntries")?.let { arr ->
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { auditEntries += AndroidSessionAuditEntry.fromJson(it) }
            }
            // fromJson receives null when the key is absent.
            teamVault = AndroidTeamVaultStatus.fromJson(obj.optJSONObject("teamVault"))
        } catch (_: Exception) { /* no-op */ }
        // Migrazione legacy salt/hash in chiaro nel file -> rewrap e persisti subito
        if (needsSave) save()
    }

    @Synchronized
    fun save() {
        // Every save serializes a complete snapshot; no field is written incrementally.
        val favoritesArr = JSONArray().apply { favorites.forEach { put(it) } }
        val recentsArr = JSONArray().apply {
            // Only the first 25 recents reach disk, so a later load sees at most 25.
            recents.take(25).forEach { put(it.toJson()) }
        }
        val contactsArr = JSONArray().apply {
            contacts.forEach { put(it.toJson()) }
        }
        val deletedArr = JSONArray().apply {
            deletedContactIds.forEach { put(it) }
        }
        val foldersArr = JSONArray().apply {
            folders.forEach { put(it) }
        }
        val auditArr = JSONArray().apply {
            // Caps the audit log written to disk at the first 500 entries in list order.
            auditEntries.take(500).forEach { put(it.toJson()) }
        }
        // Wrap dell'hash unattended tramite AtRestKeyProtector prima di scrivere su disco.
        val wrappedB64 = if (unattendedSaltB64.isNotBlank() && unattendedHashB64.isNotBlank()) {
            // If wrap throws, the finally still zeroes the bytes, but the exception leaves save
            // before the file is written, so the previous file remains.
            val plain = (unattendedSaltB64 + "|" + unattendedHashB64).toByteArray(Charsets.UTF_8)
            try {
                Base64.getEncoder().encodeToString(keyProtector.wrap(plain, unattendedAad))
            } finally {
                // Azzera il buffer in chiaro dopo il wrap.
                plain.fill(0)
            }
        } else ""
        // Only the wrapped verifier is written, never the plain salt and hash keys.
        val obj = JSONObject()
            .put("version", 2)
            .put("relayUrl", relayUrl)
            .put("defaultQuality", defaultQuality)
            .put("unattendedEnabled", unattendedEnabled)
            .put("unattendedVerifierWrappedB64", wrappedB64)
            .put("favorites", favoritesArr)
            .put("recents", recentsArr)
            .put("contacts", contactsArr)
            .put("deletedContactIds", deletedArr)
            .put("folders", foldersArr)
            .put("tunnelPresets", tunnelPresetsRawJson)
            .put("auditEntries", auditArr)
            .put("teamVault", teamVault.toJson())
        // writeText overwrites any leftover temp file. With ATOMIC_MOVE, Files.move throws if the
        // filesystem cannot move atomically, leaving the old file unchanged.
        val tmp = File(rootDir, "workspace-android.json.tmp")
        tmp.writeText(obj.toString(2), Charsets.UTF_8)
        // The move replaces the previous file in one step, so it is never missing in between.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    @Synchronized
    fun recordRecent(entry: SavedDeskEntry) {
        // Ids match case-insensitively. A blank MAC or IP in the new entry is filled from the
        // previous entry, so a reconnect lacking them keeps the old values. For example, existing
        // MAC "AA" plus a new blank MAC stores "AA".
        val existing = recents.firstOrNull { it.id.equals(entry.id, true) }
        val macAddress = entry.macAddress.ifBlank { existing?.macAddress.orEmpty() }
        val lastIpAddress = entry.lastIpAddress.ifBlank { existing?.lastIpAddress.orEmpty() }
        val merged = entry.copy(macAddress = macAddress, lastIpAddress = lastIpAddress)
        // Removes every case variant of the id before inserting the merged entry at the front, so
        // each id appears once.
        recents.removeAll { it.id.equals(entry.id, true) }
        recents.add(0, merged)
        save()
    }

    @Synchronized
    fun recordAuditEntry(entry: AndroidSessionAuditEntry) {
        // Any entry with the same auditId, ignoring case, is replaced rather than duplicated.
        auditEntries.removeAll { it.auditId.equals(entry.auditId, ignoreCase = true) }
        val existing = contacts.firstOrNull { it.id.equals(entry.remoteId, true) }
        // The placeholder folder "Generale" is replaced by the matching contact's folder when that
        // contact has one. For example, with a contact folder of "Ufficio", the entry is stored
        // under "Ufficio".
        val folder = if (entry.folder == "Generale" && existing != null && existing.folder.isNotBlank()) {
            existing.folder
        } else {
            entry.folder
        }
        auditEntries.add(0, entry.copy(folder = folder))
        // Drops indices 500 and beyond, which are the oldest insertions because new entries go to
        // index 0.
        if (auditEntries.size > 500) auditEntries.subList(500, auditEntries.size).clear()
        save()
    }

    @Synchronized
    fun updateAuditNotes(auditId: String, notes: String): Boolean {
        // Matches auditId exactly, case included. When nothing matches, it returns false without
        // saving.
        val idx = auditEntries.indexOfFirst { it.auditId == auditId }
        if (idx < 0) return false
        val current = auditEntries[idx]
        // Stamping updatedAtUnixMs with the current time lets this edit win over older copies
        // during a team vault merge.
        auditEntries[idx] = current.copy(
            notes = notes.trim(),
            updatedAtUnixMs = System.currentTimeMillis(),
        )
        save()
        return true
    }

    @Synchronized
    fun exportAuditCsv(): String {
        // Timestamps are rendered in the device's default time zone.
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())
        val sb = StringBuilder()
        sb.appendLine("AuditId,DataInizioLocale,DataFineLocale,DurataSecondi,DurataMinuti,Direzione,ClienteCartella,DeskRemoto,IdRemoto,Tecnico,IdTecnico,NonPresidiato,Note")
        // Rows follow list order, which puts the most recently recorded entries first.
        synchronized(this) { auditEntries.toList() }.forEach { entry ->
            val start = fmt.format(Instant.ofEpochMilli(entry.startedAtUnixMs))
            val end = fmt.format(Instant.ofEpochMilli(entry.endedAtUnixMs))
            // Locale.US keeps '.' as the decimal separator; a comma would split the column. For
            // example, 90 seconds gives "1.50".
            val durMin = String.format(Locale.US, "%.2f", entry.durationSeconds / 60.0)
            val row = listOf(
                csvEscape(entry.auditId),
                csvEscape(start),
                csvEscape(end),
                entry.durationSeconds.toString(),
                durMin,
                csvEscape(entry.direction),
                csvEscape(entry.folder),
                csvEscape(entry.remoteDisplayName),
                csvEscape(entry.remoteFormattedId),
                csvEscape(entry.operatorName),
                csvEscape(TeleionDeviceIdentity.formatId(entry.operatorDeviceId)),
                if (entry.wasUnattended) "SI" else "NO",
                csvEscape(entry.notes),
            )
            sb.appendLine(row.joinToString(","))
        }
        return sb.toString()
    }

    private fun csvEscape(raw: String): String {
        // Text is quoted only when it contains a comma, a quote, CR or LF, and inner quotes are
        // doubled. For example, a"b becomes "a""b".
        if (!raw.contains(',') && !raw.contains('"') && !raw.contains('\n') && !raw.contains('\r')) return raw
        return "\"" + raw.replace("\"", "\"\"") + "\""
    }

    // ─── Team vault merge ─────────────────────────────────────────────────────

    /**
     * Costruisce il documento JSON da scrivere nel file shared vault.
     * Le shared credentials vengono passate dal chiamante.
     */
    @Synchronized
    fun exportTeamVaultDocument(
        updatedByDevice: String,
        sharedCreds: List<AndroidSavedCredentialsStore.SharedCredentialPlain>,
    ): JSONObject {
        // Builds the document from current state without modifying it or saving. The audit log is
        // capped at 500, as in save.
        val contactsArr = JSONArray().apply { contacts.forEach { put(it.toTeamVaultContactJson()) } }
        val deletedArr = JSONArray().apply { deletedContactIds.forEach { put(it) } }
        val foldersArr = JSONArray().apply { folders.forEach { put(it) } }
        val auditArr = JSONArray().apply { auditEntries.take(500).forEach { put(it.toJson()) } }
        val credsArr = JSONArray().apply {
            // Credentials are included only when sharing is enabled locally. Otherwise the array
            // stays empty even if the caller passed some.
            if (teamVault.shareSavedPasswords) {
                sharedCreds.forEach { cred ->
                    put(JSONObject()
                        .put("targetId", cred.targetId)
                        .put("alias", if (cred.alias.isBlank()) JSONObject.NULL else cred.alias)
                        .put("password", cred.password)
                        .put("updatedAtUnixMs", cred.updatedAtUnixMs))
                }
            }
        }
        // A blank vault name is replaced by the fixed fallback. The timestamp is taken when the
        // document is built.
        return JSONObject()
            .put("schemaVersion", 1)
            .put("vaultName", teamVault.vaultName.ifBlank { "Team Demo" })
            .put("updatedAtUnixMs", System.currentTimeMillis())
            .put("updatedByDevice", updatedByDevice)
            .put("contacts", contactsArr)
            .put("deletedContactIds", deletedArr)
            .put("folders", foldersArr)
            .put("tunnelPresets", tunnelPresetsRawJson)
            .put("auditEntries", auditArr)
            .put("sharedCredentials", credsArr)
    }

    /**
     * Importa e fa merge di un documento remoto nel workspace locale.
     * Merge rules:
     *   - Contacts: newest updatedAtUnixMs vince
     *   - Deleted IDs: union (un tombstone non si rimuove mai)
     *   - Folders: unione di tutti i nomi
     *   - Audit entries: unione (auditId deduplicato, newest updatedAtUnixMs vince, max 500)
     *   - Tunnel presets: newest updatedAt vince
     *   - Shared credentials: solo se shareSavedPasswords == true
     * Ritorna le credenziali condivise da mergiare nello store.
     */
    @Synchronized
    fun mergeTeamVaultDocument(doc: JSONObject): List<AndroidSavedCredentialsStore.SharedCredentialPlain> {
        // vaultName
        val remoteVaultName = doc.optString("vaultName", "").trim()
        // A blank remote name never overwrites the local one.
        if (remoteVaultName.isNotEmpty()) teamVault = teamVault.copy(vaultName = remoteVaultName)

        // Deleted IDs: unione
        doc.optJSONArray("deletedContactIds")?.let { arr ->
            for (i in 0 until arr.length()) {
                val id = arr.optString(i, "").trim()
                // Tombstones are merged first, so the contact step below already excludes ids the
                // remote side deleted.
                if (id.isNotEmpty()) deletedContactIds += id
            }
        }

        // Folders: unione
        doc.optJSONArray("folders")?.let { arr ->
            for (i in 0 until arr.length()) {
                val f = arr.optString(i, "").trim()
                if (f.isNotEmpty()) folders += f
            }
        }

        // Contacts: newest vince
        val contactsById = LinkedHashMap<String, SavedDeskEntry>()
        // Prima metti i locali (escluso i deleted)
        contacts.forEach { if (!deletedContactIds.contains(it.effectiveContactId())) contactsById[it.id.lowercase()] = it }
        // Poi applica i remoti, vince newest updatedAtUnixMs
        doc.optJSONArray("contacts")?.let { arr ->
            for (i in 0 until arr.length()) {
                // getJSONObject throws for a non-object element, which leaves the method before
                // contacts are replaced or saved.
                val remote = SavedDeskEntry.fromJson(arr.getJSONObject(i))
                if (remote.id.isBlank() || deletedContactIds.contains(remote.effectiveContactId())) continue
                val key = remote.id.lowercase()
                val local = contactsById[key]
                if (local == null || remote.updatedAtUnixMs >= local.updatedAtUnixMs) {
                    contactsById[key] = remote
                }
            }
        }
        // Replacing the list also drops local contacts whose id is tombstoned.
        contacts.clear()
        contacts.addAll(contactsById.values)

        // Tunnel presets: newest vince
        doc.optJSONArray("tunnelPresets")?.let { remoteArr ->
            val localMap = mutableMapOf<String, JSONObject>()
            for (i in 0 until tunnelPresetsRawJson.length()) {
                val obj = tunnelPresetsRawJson.optJSONObject(i) ?: continue
                val id = obj.optString("presetId", "")
                if (id.isNotEmpty()) localMap[id] = obj
            }
            for (i in 0 until remoteArr.length()) {
                val remote = remoteArr.optJSONObject(i) ?: continue
                val id = remote.optString("presetId", "")
                if (id.isEmpty()) continue
                val local = localMap[id]
                if (local == null || remote.optLong("updatedAtUnixMs", 0) >= local.optLong("updatedAtUnixMs", 0)) {
                    localMap[id] = remote
                }
            }
            // Local ids keep their order; remote-only ids follow.
            tunnelPresetsRawJson = JSONArray().apply { localMap.values.forEach { put(it) } }
        }

        // Audit entries: unione, dedup per auditId, max 500
        val auditById = LinkedHashMap<String, AndroidSessionAuditEntry>()
        // Keys by exact auditId here. On ties, the remote entry wins.
        auditEntries.forEach { auditById[it.auditId] = it }
        doc.optJSONArray("auditEntries")?.let { arr ->
            for (i in 0 until arr.length()) {
                val e = AndroidSessionAuditEntry.fromJson(arr.getJSONObject(i))
                // Vince l'entry con updatedAtUnixMs più alto
                val existing = auditById[e.auditId]
                if (existing == null || e.updatedAtUnixMs >= existing.updatedAtUnixMs) {
                    auditById[e.auditId] = e
                }
            }
        }
        auditEntries.clear()
        // Sorting by start time before taking 500 means the entries dropped are those that started
        // earliest, not those inserted earliest.
        auditEntries.addAll(auditById.values.sortedByDescending { it.startedAtUnixMs }.take(500))

        // Shared credentials: solo lista di importazione
        val importedCreds = mutableListOf<AndroidSavedCredentialsStore.SharedCredentialPlain>()
        // Import depends on the local sharing flag, not the remote document's. Entries with a
        // blank targetId or password are skipped, a JSON null alias becomes "", and a missing
        // timestamp defaults to 1.
        if (teamVault.shareSavedPasswords) {
            doc.optJSONArray("sharedCredentials")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val targetId = o.optString("targetId", "")
                    val pwd = o.optString("password", "")
                    if (targetId.isBlank() || pwd.isBlank()) continue
                    importedCreds += AndroidSavedCredentialsStore.SharedCredentialPlain(
                        targetId = targetId,
                        alias = if (o.isNull("alias")) "" else o.optString("alias", ""),
                        password = pwd,
                        updatedAtUnixMs = o.optLong("updatedAtUnixMs", 1L),
                    )
                }
            }
        }

        // Persists all merged fields. The imported credentials are only returned and never written
        // to this file.
        save()
        return importedCreds
    }
}

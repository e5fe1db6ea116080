/*
 * Keeps saved passwords per target, plus one team-vault passphrase, on disk with two layers of
 * encryption: first a cipher built from a key derived from the device identity, then a wrap by an
 * at-rest key protector. Entries live in an in-memory map keyed by normalized target. The
 * constructor fills the map through load, and each change writes the whole map back through
 * persist. Lookups accept either the target or the lowercase alias stored with it. Entries without
 * the outer wrap, and team-vault blobs without the KS2: prefix, are rewrapped when read. Every
 * public method is @Synchronized on the same instance.
 */
package it.beltatia.teleion.crypto

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class AndroidSavedCredentialsStore(
    private val rootDir: File,
    private val identity: TeleionDeviceIdentity,
    customProtector: AtRestKeyProtector? = null
) {
    /**
     * Carries one decrypted credential out of exportSharedCredentials and into
     * importSharedCredentials.
     */
    data class SharedCredentialPlain(
        val targetId: String,
        val alias: String,
        val password: String,
        val updatedAtUnixMs: Long
    )

    /**
     * When keystoreWrapped is true, encryptedPasswordBase64 is the Base64 of the protector-wrapped
     * envelope; when false, it is the Base64 of the inner cipher envelope alone.
     */
    private data class StoredEntry(
        val target: String,
        val alias: String,
        val encryptedPasswordBase64: String,
        val updatedAtUnixMs: Long,
        val keystoreWrapped: Boolean = true
    )

    private val file = File(rootDir, "saved_passwords.json")
    /**
     * When no protector is passed in, one is resolved from rootDir; its schemeId is recorded in
     * the file by persist.
     */
    private val keyProtector: AtRestKeyProtector = customProtector ?: TeleionKeyStoreProtector.resolveDefault(rootDir)
    /**
     * The derived key array is zeroed in finally, whether or not the cipher constructor succeeds.
     */
    private val cipher = identity.deriveLocalVaultKey().let { localKey ->
        try {
            TeleionSessionCipher(localKey)
        } finally {
            localKey.fill(0)
        }
    }
    /**
     * A linked map keeps first-insertion order for persist and getSavedTargets; putting an
     * existing target again keeps its old position.
     */
    private val entries = linkedMapOf<String, StoredEntry>()
    private val teamVaultInnerAad = "teleion-team-vault-local-pass"

    /**
     * Kotlin runs initializers in textual order, so this block must stay below file, keyProtector,
     * cipher and entries, which load uses.
     */
    init {
        rootDir.mkdirs()
        load()
    }

    private fun innerAad(normTarget: String): String = "teleion-cred:$normTarget"

    /**
     * The outer associated-data string includes both the identity id and the target;
     * decryptEntryBytes rebuilds it from the stored target, so an entry must keep the target it
     * was encrypted under.
     */
    private fun outerKeyStoreAad(normTarget: String): String =
        "teleion-keystore-cred-v2:${identity.id}:$normTarget"

    private fun getTeamVaultOuterAad(): String =
        "teleion-keystore-teamvault-v2:${identity.id}"

    /**
     * Inner encryption runs first, then the protector wrap; decryptEntryBytes undoes them in
     * reverse order.
     */
    private fun encryptDualLayerToBase64(plainBytes: ByteArray, normTarget: String): String {
        val inner = cipher.encrypt(plainBytes, innerAad(normTarget))
        val wrapped = keyProtector.wrap(inner, outerKeyStoreAad(normTarget))
        return Base64.getEncoder().encodeToString(wrapped)
    }

    private fun decryptEntryBytes(entry: StoredEntry): ByteArray {
        var wrapped = Base64.getDecoder().decode(entry.encryptedPasswordBase64)
        // Unwrapped legacy entries skip the protector and go straight to the inner cipher.
        if (entry.keystoreWrapped) {
            wrapped = keyProtector.unwrap(wrapped, outerKeyStoreAad(entry.target))
        }
        return cipher.decrypt(wrapped, innerAad(entry.target))
    }

    /**
     * A missing file leaves the map empty, and nothing is written.
     */
    @Synchronized
    private fun load() {
        entries.clear()
        if (!file.exists()) return
        var needsPersist = false
        try {
            val root = JSONObject(file.readText(StandardCharsets.UTF_8))
            // Files without a version count as version 1, and this sets the default for each
            // entry's keystoreWrapped flag.
            val version = root.optInt("version", 1)
            val arr = root.optJSONArray("entries") ?: return
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val target = TeleionDeviceIdentity.normalizeTarget(item.optString("target", ""))
                val enc = item.optString("encryptedPasswordBase64", "")
                if (target.isBlank() || enc.isBlank()) continue
                // Example: a version-1 file whose entry lacks keystoreWrapped gives false and
                // takes the migration branch; a version-2 file gives true.
                val wrappedFlag = item.optBoolean("keystoreWrapped", version >= 2)
                val alias = item.optString("alias", "").trim().lowercase()
                val updatedAt = item.optLong("updatedAtUnixMs", 0L)
                if (!wrappedFlag) {
                    // Legacy v1 envelope: decrypt with identity-derived key, migrate to Keystore wrap on load.
                    try {
                        val rawEnvelope = Base64.getDecoder().decode(enc)
                        // This decrypt only checks that the envelope opens with the current key.
                        // The plaintext is zeroed at once, and the original envelope is wrapped
                        // unchanged.
                        val plain = cipher.decrypt(rawEnvelope, innerAad(target))
                        plain.fill(0)
                        val wrapped = keyProtector.wrap(rawEnvelope, outerKeyStoreAad(target))
                        val newB64 = Base64.getEncoder().encodeToString(wrapped)
                        entries[target] = StoredEntry(target, alias, newB64, updatedAt, keystoreWrapped = true)
                        needsPersist = true
                    } catch (_: Exception) {
                        // If the check or the wrap fails, the entry is kept unwrapped, so it can
                        // still be read later through the inner cipher alone.
                        entries[target] = StoredEntry(target, alias, enc, updatedAt, keystoreWrapped = false)
                    }
                } else {
                    entries[target] = StoredEntry(target, alias, enc, updatedAt, keystoreWrapped = true)
                }
            }
        } catch (_: Exception) {
            // ignore corrupted store
        }
        // needsPersist sits outside the try, so entries migrated before a parse failure are still
        // written; the entries added up to that point stay in the map.
        if (needsPersist) {
            persist()
        }
    }

    @Synchronized
    private fun persist() {
        val arr = JSONArray()
        for (e in entries.values) {
            arr.put(
                JSONObject()
                    .put("target", e.target)
                    .put("alias", e.alias)
                    .put("encryptedPasswordBase64", e.encryptedPasswordBase64)
                    .put("keystoreWrapped", e.keystoreWrapped)
                    .put("updatedAtUnixMs", e.updatedAtUnixMs)
            )
        }
        // The version is always written as 2, and each entry also carries an explicit
        // keystoreWrapped flag.
        val root = JSONObject()
            .put("version", 2)
            .put("keyProtection", keyProtector.schemeId)
            .put("entries", arr)
        // The file is written to a temp file and then moved over the old one in one step, so the
        // old file stays until the new one replaces it.
        val tmp = File(rootDir, "saved_passwords.json.tmp")
        tmp.writeText(root.toString(2), StandardCharsets.UTF_8)
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    @Synchronized
    fun savePassword(targetRaw: String, aliasRaw: String?, password: String) {
        val target = TeleionDeviceIdentity.normalizeTarget(targetRaw)
        // The password is trimmed before storing, so leading and trailing spaces are not kept.
        val pass = password.trim()
        if (target.isBlank() || pass.isBlank()) {
            return
        }
        // The alias is only trimmed and lowercased, not normalized like the target, and it is
        // dropped when it equals the target.
        val alias = aliasRaw?.trim()?.lowercase()?.takeIf { it != target } ?: ""
        if (alias.isNotBlank()) {
            // This removes any entry whose own target equals the new alias. Lookups try the direct
            // key before aliases, so otherwise that entry would shadow this alias.
            entries.remove(alias)
        }
        val plainBytes = pass.toByteArray(StandardCharsets.UTF_8)
        val b64 = try {
            encryptDualLayerToBase64(plainBytes, target)
        } finally {
            plainBytes.fill(0)
        }
        // Saving the same target again replaces its entry and refreshes updatedAtUnixMs.
        entries[target] = StoredEntry(
            target = target,
            alias = alias,
            encryptedPasswordBase64 = b64,
            updatedAtUnixMs = System.currentTimeMillis(),
            keystoreWrapped = true
        )
        persist()
    }

    @Synchronized
    fun tryGetPassword(targetOrAliasRaw: String): String? {
        val key = TeleionDeviceIdentity.normalizeTarget(targetOrAliasRaw)
        if (key.isBlank()) return null
        // The direct target match wins; otherwise the first entry, in map order, whose alias
        // matches ignoring case is used.
        val entry = entries[key]
            ?: entries.values.firstOrNull { it.alias.isNotBlank() && it.alias.equals(key, ignoreCase = true) }
            ?: return null
        // A failed unwrap or decrypt returns null, the same result as a missing entry.
        return try {
            val plain = decryptEntryBytes(entry)
            try {
                String(plain, StandardCharsets.UTF_8)
            } finally {
                plain.fill(0)
            }
        } catch (_: Exception) {
            null
        }
    }

    @Synchronized
    fun hasSavedPassword(targetOrAliasRaw: String): Boolean {
        val key = TeleionDeviceIdentity.normalizeTarget(targetOrAliasRaw)
        if (key.isBlank()) return false
        // This checks presence only; an entry that would fail to decrypt still counts.
        return entries.containsKey(key) || entries.values.any { it.alias.isNotBlank() && it.alias.equals(key, ignoreCase = true) }
    }

    @Synchronized
    fun forgetPassword(targetOrAliasRaw: String): Boolean {
        val key = TeleionDeviceIdentity.normalizeTarget(targetOrAliasRaw)
        if (key.isBlank()) return false
        var removed = false
        if (entries.remove(key) != null) {
            removed = true
        }
        // filter builds a separate list, so the removals below do not change the map while its
        // values are being iterated. Example: key "x" removes the entry with target "x" and also
        // every entry with alias "x".
        val aliasHit = entries.values
            .filter { it.alias.isNotBlank() && it.alias.equals(key, ignoreCase = true) }
        for (h in aliasHit) {
            entries.remove(h.target)
            removed = true
        }
        if (removed) {
            persist()
        }
        return removed
    }

    @Synchronized
    fun getSavedTargets(): Set<String> {
        val out = linkedSetOf<String>()
        for (e in entries.values) {
            out.add(e.target)
            if (e.alias.isNotBlank()) out.add(e.alias)
        }
        return out
    }

    @Synchronized
    fun exportSharedCredentials(): List<SharedCredentialPlain> {
        val out = ArrayList<SharedCredentialPlain>(entries.size)
        for (entry in entries.values) {
            try {
                val plainBytes = decryptEntryBytes(entry)
                val pass = try {
                    String(plainBytes, StandardCharsets.UTF_8)
                } finally {
                    plainBytes.fill(0)
                }
                if (pass.isBlank()) continue
                out.add(
                    SharedCredentialPlain(
                        targetId = entry.target,
                        alias = entry.alias,
                        password = pass,
                        updatedAtUnixMs = entry.updatedAtUnixMs
                    )
                )
            } catch (_: Exception) {
                // skip corrupted or non-exportable entry
            }
        }
        return out
    }

    @Synchronized
    fun importSharedCredentials(items: List<SharedCredentialPlain>) {
        var changed = false
        for (item in items) {
            val target = TeleionDeviceIdentity.normalizeTarget(item.targetId)
            val pass = item.password.trim()
            if (target.isBlank() || pass.isBlank()) continue
            val existing = entries[target]
            // Newer wins. Example: an existing entry at 500 with an incoming item at 400 or 500 is
            // skipped; an item at 600 replaces it.
            if (existing != null && existing.updatedAtUnixMs >= item.updatedAtUnixMs) continue
            val plainBytes = pass.toByteArray(StandardCharsets.UTF_8)
            val b64 = try {
                encryptDualLayerToBase64(plainBytes, target)
            } finally {
                plainBytes.fill(0)
            }
            val alias = item.alias.trim().lowercase().takeIf { it != target } ?: ""
            entries[target] = StoredEntry(
                target = target,
                alias = alias,
                encryptedPasswordBase64 = b64,
                updatedAtUnixMs = item.updatedAtUnixMs.coerceAtLeast(1L),
                keystoreWrapped = true
            )
            changed = true
        }
        // The file is written only if at least one item was accepted.
        if (changed) {
            persist()
        }
    }

    @Synchronized
    fun saveTeamVaultPassphrase(passphrase: String) {
        val clean = passphrase.trim()
        if (clean.isBlank()) return
        val plainBytes = clean.toByteArray(StandardCharsets.UTF_8)
        val blob = try {
            val inner = cipher.encrypt(plainBytes, teamVaultInnerAad)
            val out = keyProtector.wrap(inner, getTeamVaultOuterAad())
            "KS2:" + Base64.getEncoder().encodeToString(out)
        } finally {
            plainBytes.fill(0)
        }
        val targetFile = File(rootDir, "team_vault_secret.dat")
        val tmp = File(rootDir, "team_vault_secret.dat.tmp")
        tmp.writeText(blob, StandardCharsets.UTF_8)
        Files.move(tmp.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    @Synchronized
    fun tryLoadTeamVaultPassphrase(): String? {
        val targetFile = File(rootDir, "team_vault_secret.dat")
        if (!targetFile.exists()) return null
        return try {
            val blob = targetFile.readText(StandardCharsets.UTF_8).trim()
            // This return exits the whole function with null, not just the try expression.
            if (blob.isBlank()) return null
            if (blob.startsWith("KS2:")) {
                val inner = Base64.getDecoder().decode(blob.removePrefix("KS2:"))
                val raw = keyProtector.unwrap(inner, getTeamVaultOuterAad())
                val plainBytes = cipher.decrypt(raw, teamVaultInnerAad)
                try {
                    String(plainBytes, StandardCharsets.UTF_8)
                } finally {
                    plainBytes.fill(0)
                }
            } else {
                // A blob without the prefix is read as a Base64 inner envelope with no outer wrap.
                val plainBytes = cipher.decryptFromBase64(blob, teamVaultInnerAad)
                val pass = try {
                    String(plainBytes, StandardCharsets.UTF_8)
                } finally {
                    plainBytes.fill(0)
                }
                // Migrate legacy blob to KS2 protected blob.
                saveTeamVaultPassphrase(pass)
                pass
            }
        } catch (_: Exception) {
            null
        }
    }

    @Synchronized
    fun clearTeamVaultPassphrase() {
        val targetFile = File(rootDir, "team_vault_secret.dat")
        if (targetFile.exists()) {
            // The result of delete is ignored. Only the main file is removed, not any leftover
            // .tmp file.
            targetFile.delete()
        }
    }
}

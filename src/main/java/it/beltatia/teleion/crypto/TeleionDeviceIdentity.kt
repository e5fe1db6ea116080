/*
 * Keeps a device's long-lived EC key pair, derives a nine-digit id and a hex fingerprint from the
 * SHA-256 of its public key, and persists the key with an editable alias and display name in
 * identity.json. loadOrCreate reads that file and unwraps the private key through an
 * AtRestKeyProtector, passing associated data built from the public key. It rewrites legacy files
 * in the wrapped format and creates a new key pair when the file is missing or cannot be parsed.
 * Key store, provider, I/O and illegal-state errors propagate instead. signPayload produces raw
 * 64-byte r||s signatures and verifyPayload accepts the same form, converting to and from the DER
 * encoding that Signature uses.
 */
package it.beltatia.teleion.crypto

import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.ProviderException
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale

class TeleionDeviceIdentity private constructor(
    private val privateKey: PrivateKey,
    val publicKeySpkiBase64: String,
    private val storageFile: File?,
    private val keyProtector: AtRestKeyProtector?,
    aliasInit: String,
    displayInit: String
) {
    /**
     * Computed once from the public key, which never changes, so profile edits leave the id and
     * fingerprint as they are.
     */
    val id: String = computeIdFromSpki(publicKeySpkiBase64)
    val formattedId: String
        get() = formatId(id)

    val fingerprint: String = computeFingerprintFromSpki(publicKeySpkiBase64)

    /**
     * The constructor normalizes the alias too, so an alias read from disk always ends up
     * containing '@'.
     */
    var alias: String = normalizeAlias(aliasInit)
        private set
    var displayName: String = if (displayInit.isBlank()) "Android Teleion" else displayInit
        private set

    /**
     * A blank argument leaves that field unchanged. Both fields are assigned before save runs, so
     * a save that throws leaves the in-memory profile updated but the file unchanged.
     */
    fun updateProfile(newAlias: String, newDisplayName: String) {
        if (newAlias.isNotBlank()) alias = normalizeAlias(newAlias)
        if (newDisplayName.isNotBlank()) displayName = newDisplayName.trim()
        save()
    }

    /**
     * Signature returns DER, which is then repacked as 32-byte r followed by 32-byte s. That size
     * matches the secp256r1 keys that createFresh generates.
     */
    fun signPayload(canonical: String): String {
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(privateKey)
        sig.update(canonical.toByteArray(Charsets.UTF_8))
        val der = sig.sign()
        val p1363 = derToP1363(der, 32)
        return Base64.getEncoder().encodeToString(p1363)
    }

    /**
     * Derives a deterministic per-identity AES-256 key for local vault usage
     * (e.g. encrypting credentials stored on this device). The key is bound to
     * the device identity.
     */
    fun deriveLocalVaultKey(): ByteArray {
        // The PKCS#8 bytes go to hkdfSha256 with fixed salt and info strings, so the same identity
        // always yields the same 32-byte key. The copy is zeroed even if the derivation throws.
        val pkcs8 = privateKey.encoded
        return try {
            EphemeralEcdhAgreement.hkdfSha256(
                pkcs8,
                LOCAL_VAULT_SALT.toByteArray(Charsets.UTF_8),
                LOCAL_VAULT_INFO.toByteArray(Charsets.UTF_8),
                32
            )
        } finally {
            pkcs8.fill(0)
        }
    }

    private fun save() {
        // An identity without a storage file lives only in memory, and save does nothing.
        val file = storageFile ?: return
        val protector = keyProtector ?: TeleionKeyStoreProtector.resolveDefault(file.parentFile ?: File("."))
        val parent = file.parentFile
        parent?.mkdirs()

        val pkcs8 = privateKey.encoded
        val wrappedPkcs8Base64 = try {
            // loadOrCreate builds the same associated data before unwrapping, so
            // buildIdentityKeyAad must stay identical on both paths.
            val wrapped = protector.wrap(pkcs8, buildIdentityKeyAad(publicKeySpkiBase64))
            Base64.getEncoder().encodeToString(wrapped)
        } finally {
            pkcs8.fill(0)
        }

        // Only the wrapped key is written, never privateKeyPkcs8Base64. After one successful save,
        // the migration condition in loadOrCreate is false.
        val payload = JSONObject()
            .put("formatVersion", 2)
            .put("keyProtection", protector.schemeId)
            .put("wrappedPrivateKeyBase64", wrappedPkcs8Base64)
            .put("publicKeySpkiBase64", publicKeySpkiBase64)
            .put("alias", alias)
            .put("displayName", displayName)

        // The temp file sits in the same directory as the target and has a fixed name. The move
        // replaces the target in one step, so a failed save leaves the previous file in place.
        val tmpFile = File(file.parentFile, "identity.json.tmp")
        tmpFile.writeText(payload.toString(2), Charsets.UTF_8)
        Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    companion object {
        /**
         * Changing either constant changes the derived vault key, so data encrypted under the old
         * key can no longer be decrypted with the new one.
         */
        private const val LOCAL_VAULT_SALT = "teleion-local-vault-salt-v1"
        private const val LOCAL_VAULT_INFO = "teleion-saved-credentials-aes256gcm-v1"

        fun loadOrCreate(
            directory: File,
            defaultModelName: String = "Android",
            customProtector: AtRestKeyProtector? = null
        ): TeleionDeviceIdentity {
            directory.mkdirs()
            val protector = customProtector ?: TeleionKeyStoreProtector.resolveDefault(directory)
            val file = File(directory, "identity.json")

            if (file.exists()) {
                try {
                    val json = JSONObject(file.readText(Charsets.UTF_8))
                    val publicB64 = json.getString("publicKeySpkiBase64")
                    val keyFactory = KeyFactory.getInstance("EC")
                    // If the field is absent or blank, the legacy plaintext field is read instead.
                    // If that is missing too, getString throws a JSONException, which is not
                    // rethrown, so a fresh identity replaces the file.
                    val hasWrapped = json.has("wrappedPrivateKeyBase64") &&
                        json.optString("wrappedPrivateKeyBase64", "").isNotBlank()
                    val pkcs8 = if (hasWrapped) {
                        val wrapped = Base64.getDecoder().decode(json.getString("wrappedPrivateKeyBase64"))
                        protector.unwrap(wrapped, buildIdentityKeyAad(publicB64))
                    } else {
                        Base64.getDecoder().decode(json.getString("privateKeyPkcs8Base64"))
                    }
                    // The decoded or unwrapped PKCS#8 buffer is zeroed once the key object exists,
                    // whether or not parsing succeeded.
                    val privateKey = try {
                        keyFactory.generatePrivate(PKCS8EncodedKeySpec(pkcs8))
                    } finally {
                        pkcs8.fill(0)
                    }
                    val aliasDefault = buildDefaultAlias(defaultModelName)
                    val identity = TeleionDeviceIdentity(
                        privateKey = privateKey,
                        publicKeySpkiBase64 = publicB64,
                        storageFile = file,
                        keyProtector = protector,
                        aliasInit = json.optString("alias", aliasDefault),
                        displayInit = json.optString("displayName", defaultModelName)
                    )
                    // Migrate legacy identity files to the protected format. A failed save keeps
                    // the legacy file, and the next start tries again.
                    if (!hasWrapped || json.has("privateKeyPkcs8Base64")) {
                        runCatching { identity.save() }
                    }
                    return identity
                } catch (e: Exception) {
                    // Fallback to fresh identity on corrupted files. A key store or a read that
                    // fails is thrown instead, so the stored identity is not replaced.
                    if (e is KeyStoreException || e is ProviderException || e is IOException || e is IllegalStateException) throw e
                }
            }

            // This is reached when the file is missing or could not be parsed. A new key pair
            // means a new id and fingerprint.
            return createFresh(file, protector, defaultModelName)
        }

        /**
         * Unlike the migration save, a save failure here propagates, so no unsaved fresh identity
         * is returned.
         */
        private fun createFresh(
            file: File,
            protector: AtRestKeyProtector,
            defaultModelName: String
        ): TeleionDeviceIdentity {
            val keyPairGen = KeyPairGenerator.getInstance("EC")
            keyPairGen.initialize(ECGenParameterSpec("secp256r1"))
            val keyPair = keyPairGen.generateKeyPair()
            val pub = Base64.getEncoder().encodeToString(keyPair.public.encoded)
            val identity = TeleionDeviceIdentity(
                privateKey = keyPair.private,
                publicKeySpkiBase64 = pub,
                storageFile = file,
                keyProtector = protector,
                aliasInit = buildDefaultAlias(defaultModelName),
                displayInit = defaultModelName
            )
            identity.save()
            return identity
        }

        /**
         * The first eight digest bytes are read little-endian into a Long and treated as unsigned.
         * Taking that modulo 900,000,000 and adding 100,000,000 gives a value from 100000000 to
         * 999999999, so padStart never pads. For example, a value of 5 gives "100000005".
         */
        fun computeIdFromSpki(spkiBase64: String): String {
            val spki = Base64.getDecoder().decode(spkiBase64)
            val digest = MessageDigest.getInstance("SHA-256").digest(spki)
            val low64 = (0 until 8).fold(0L) { acc, i ->
                acc or ((digest[i].toLong() and 0xFFL) shl (8 * i))
            }
            val unsigned = low64.toULong()
            val suffix = (unsigned % 900_000_000UL) + 100_000_000UL
            return suffix.toString().padStart(9, '0')
        }

        /**
         * Uses the same first eight digest bytes as the id, shown as uppercase hex pairs joined by
         * colons, which is 23 characters.
         */
        fun computeFingerprintFromSpki(spkiBase64: String): String {
            val spki = Base64.getDecoder().decode(spkiBase64)
            val digest = MessageDigest.getInstance("SHA-256").digest(spki)
            return (0 until 8).joinToString(":") { i ->
                String.format("%02X", digest[i].toInt() and 0xFF)
            }
        }

        /**
         * Any failure returns false: bad Base64, a signature that is not exactly 64 bytes, an
         * invalid key, or a mismatch.
         */
        fun verifyPayload(
            spkiBase64: String,
            canonical: String,
            signatureBase64: String
        ): Boolean { return try {
            val keyBytes = Base64.getDecoder().decode(spkiBase64)
            val p1363 = Base64.getDecoder().decode(signatureBase64)
            if (p1363.size != 64) return false
            val der = p1363ToDer(p1363)
            val keyFactory = KeyFactory.getInstance("EC")
            val pub = keyFactory.generatePublic(X509EncodedKeySpec(keyBytes))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(pub)
                update(canonical.toByteArray(Charsets.UTF_8))
                verify(der)
            }
        } catch (_: Exception) {
            false
        } }

        /**
         * Only the digits are counted, so "123-456-789" also formats as "123 456 789". Other input
         * is just trimmed.
         */
        fun formatId(rawId: String): String {
            val digits = rawId.filter { it.isDigit() }
            return if (digits.length == 9) {
                "${digits.substring(0, 3)} ${digits.substring(3, 6)} ${digits.substring(6, 9)}"
            } else {
                rawId.trim()
            }
        }

        /**
         * "123 456 789" becomes "123456789", but "123-456-789" contains a dash and is only
         * lowercased. Anything else, such as "Bob@Host", becomes "bob@host".
         */
        fun normalizeTarget(target: String): String {
            val t = target.trim()
            if (t.isEmpty()) return ""
            val digits = t.filter { it.isDigit() }
            return if (digits.length == 9 && t.all { it.isDigit() || it.isWhitespace() }) digits else t.lowercase()
        }

        /**
         * "  My Phone! " becomes "myphone@teleion", while "Bob@Host" keeps its own domain as
         * "bob@host".
         */
        fun normalizeAlias(raw: String): String {
            val compact = raw.trim().lowercase()
                .filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == '@' || it == '.' }
            val base = compact.ifBlank { "android" }
            return if (base.contains('@')) base else "$base@teleion"
        }

        /**
         * Stricter than normalizeAlias because it keeps only letters, digits and '-'. "Pixel 7"
         * becomes "pixel7@teleion".
         */
        private fun buildDefaultAlias(modelName: String): String {
            val compact = modelName.lowercase().filter { it.isLetterOrDigit() || it == '-' }
            val base = compact.ifBlank { "android" }
            return "$base@teleion"
        }

        private fun derToP1363(der: ByteArray, partLen: Int): ByteArray {
            require(der.size >= 8 && der[0].toInt() == 0x30) { "Invalid ECDSA DER signature" }
            var offset = 2
            // A long-form sequence length sets the high bit, and its low bits count the extra
            // length bytes to skip.
            if ((der[1].toInt() and 0x80) != 0) {
                offset += (der[1].toInt() and 0x7F)
            }

            require(der[offset].toInt() == 0x02) { "Expected INTEGER r" }
            // Component lengths are read as single short-form bytes, which is enough for 32-byte
            // curve values.
            val rLen = der[offset + 1].toInt() and 0xFF
            val r = der.copyOfRange(offset + 2, offset + 2 + rLen)
            offset += 2 + rLen

            require(der[offset].toInt() == 0x02) { "Expected INTEGER s" }
            val sLen = der[offset + 1].toInt() and 0xFF
            val s = der.copyOfRange(offset + 2, offset + 2 + sLen)

            val out = ByteArray(partLen * 2)
            copyBigEndianFixed(r, out, 0, partLen)
            copyBigEndianFixed(s, out, partLen, partLen)
            return out
        }

        /**
         * Strips leading zero bytes but always keeps at least one byte, then right-aligns the rest
         * in the zero-filled output. A 33-byte r starting with 0x00 is copied as 32 bytes at
         * offset 0, and a 31-byte r lands at offset 1.
         */
        private fun copyBigEndianFixed(src: ByteArray, dst: ByteArray, dstOffset: Int, targetLen: Int) {
            var start = 0
            while (start < src.size - 1 && src[start].toInt() == 0) start++
            val normalizedLen = src.size - start
            require(normalizedLen <= targetLen) { "ECDSA component overflow" }
            val padOffset = dstOffset + targetLen - normalizedLen
            System.arraycopy(src, start, dst, padOffset, normalizedLen)
        }

        /**
         * Short-form lengths are enough here because with 64-byte input the largest total is 2 +
         * 33 + 2 + 33 = 70, which is below 128.
         */
        private fun p1363ToDer(p1363: ByteArray): ByteArray {
            val half = p1363.size / 2
            val r = encodeAsn1Integer(p1363.copyOfRange(0, half))
            val s = encodeAsn1Integer(p1363.copyOfRange(half, p1363.size))

            val totalLen = 2 + r.size + 2 + s.size
            val der = ByteArray(2 + totalLen)
            var idx = 0
            der[idx++] = 0x30
            der[idx++] = totalLen.toByte()
            der[idx++] = 0x02
            der[idx++] = r.size.toByte()
            System.arraycopy(r, 0, der, idx, r.size)
            idx += r.size
            der[idx++] = 0x02
            der[idx++] = s.size.toByte()
            System.arraycopy(s, 0, der, idx, s.size)
            return der
        }

        /**
         * Leading zeros are stripped, then a 0x00 is prefixed when the top bit is set so the
         * integer stays positive. A 32-byte value starting 0x80 becomes 33 bytes.
         */
        private fun encodeAsn1Integer(raw: ByteArray): ByteArray {
            var start = 0
            while (start < raw.size - 1 && raw[start].toInt() == 0) start++
            val needsLeadingZero = (raw[start].toInt() and 0x80) != 0
            val out = ByteArray(raw.size - start + if (needsLeadingZero) 1 else 0)
            var idx = 0
            if (needsLeadingZero) out[idx++] = 0
            System.arraycopy(raw, start, out, idx, raw.size - start)
            return out
        }

        /**
         * Includes the full public key, so the unwrap input is tied to the key recorded in the
         * same file.
         */
        private fun buildIdentityKeyAad(spkiBase64: String): String =
            "teleion-identity-pkcs8-v2|$spkiBase64"
    }
}

package it.beltatia.teleion.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Selects the best available [AtRestKeyProtector]:
 *
 * 1. **Android KeyStore AES-GCM** — preferred when the runtime supports it.
 *    Key material is generated and held by the OS KeyStore.
 *
 * 2. **Software AES-GCM fallback** — used when KeyStore is unavailable. A random
 *    master key is generated locally and stored Base64-encoded on disk.
 *
 * Wrap format:
 * ```
 * [magic:1=0x02] [ivLen:1] [iv:ivLen] [ciphertext+tag]
 * ```
 */
internal object TeleionKeyStoreProtector {

    private const val WRAP_MAGIC_V2: Byte = 0x02
    private const val MASTER_KEY_ALIAS = "teleion_master_storage_key_v1"
    private const val ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore"

    /**
     * @param storageDir directory where the fallback keeps its master key file.
     */
    fun resolveDefault(storageDir: File): AtRestKeyProtector {
        return if (isAndroidKeyStoreAvailable()) {
            AndroidKeyStoreAesGcmProtector
        } else {
            DirectoryFallbackKeyProtector(storageDir)
        }
    }

    /**
     * In-memory protector for unit tests. Key bytes are never written to disk.
     *
     * @param seedKey32 fixed key material (32 bytes). If null, a random key is generated for this instance.
     */
    fun createInMemoryForTesting(seedKey32: ByteArray? = null): AtRestKeyProtector {
        // A supplied seed is copied to exactly 32 bytes, so the caller's array is never changed.
        // Shorter input is padded with zero bytes and longer input is cut.
        val key = seedKey32?.copyOf(32) ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
        return SoftwareAesGcmKeyProtector(
            keyBytes = key,
            schemeId = "software-test-aes256gcm-v2",
        )
    }

    // ── Detection ──────────────────────────────────────────────────────────

    private fun isAndroidKeyStoreAvailable(): Boolean {
        return try {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER).apply { load(null) }
            // Looking up the key here also creates it on first run, so detection has a side
            // effect. Any failure, even a Throwable from key generation, selects the file-based
            // fallback.
            AndroidKeyStoreAesGcmProtector.ensureMasterKey(ks) != null
        } catch (_: Throwable) {
            false
        }
    }

    // ── Android KeyStore implementation ────────────────────────────────────

    object AndroidKeyStoreAesGcmProtector : AtRestKeyProtector {
        override val schemeId: String = "android-keystore-aes256gcm-v2"

        /**
         * Serializes the check-then-generate step so two threads cannot both find no entry and
         * then each generate a key under the same alias.
         */
        @Synchronized
        internal fun ensureMasterKey(ks: KeyStore? = null): SecretKey? {
            val keyStore = ks ?: KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER).apply { load(null) }

            val existing = (keyStore.getEntry(MASTER_KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey
            if (existing != null) return existing

            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE_PROVIDER)
            val spec = KeyGenParameterSpec.Builder(
                MASTER_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
                ?: return null

            generator.init(spec)
            return generator.generateKey()
        }

        override fun wrap(plaintext: ByteArray, aad: String): ByteArray {
            val key = ensureMasterKey() ?: error("AndroidKeyStore master key unavailable")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
            val ciphertext = cipher.doFinal(plaintext)
            // The IV is read back from the cipher because this key requires randomized encryption,
            // so the KeyStore picks the IV and rejects one supplied by the caller.
            val iv = cipher.iv ?: error("AndroidKeyStore GCM IV missing")

            // [magic v2] [ivLen] [iv] [ciphertext]
            require(iv.size in 12..16) { "Unexpected GCM IV length: ${iv.size}" }
            val result = ByteArray(2 + iv.size + ciphertext.size)
            result[0] = WRAP_MAGIC_V2
            result[1] = iv.size.toByte()
            System.arraycopy(iv, 0, result, 2, iv.size)
            System.arraycopy(ciphertext, 0, result, 2 + iv.size, ciphertext.size)
            return result
        }

        override fun unwrap(wrapped: ByteArray, aad: String): ByteArray {
            // 30 bytes is the smallest valid envelope: magic (1) + ivLen (1) + 12-byte IV +
            // 16-byte tag with empty plaintext.
            require(wrapped.size >= 30 && wrapped[0] == WRAP_MAGIC_V2) {
                "Invalid KeyStore wrapped envelope"
            }
            val ivLen = wrapped[1].toInt() and 0xFF
            // This check follows the declared IV length. With ivLen 16 the envelope needs at least
            // 2 + 16 + 16 = 34 bytes.
            require(ivLen in 12..16 && wrapped.size >= 2 + ivLen + 16) {
                "Malformed KeyStore GCM IV length"
            }
            val iv = wrapped.copyOfRange(2, 2 + ivLen)
            val ciphertext = wrapped.copyOfRange(2 + ivLen, wrapped.size)
            val key = ensureMasterKey() ?: error("AndroidKeyStore master key unavailable")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // 128 bits matches the 16-byte tag that doFinal appended on wrap. A different key, aad
            // or altered byte makes doFinal below throw instead of returning data.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
            return cipher.doFinal(ciphertext)
        }
    }

    // ── Software AES-GCM fallback ───────────────────────────────────────────

    /**
     * AES-256-GCM with a raw 32-byte key held in memory (JVM compatible).
     *
     * Used when Android KeyStore is unavailable, and for in-memory test protectors.
     */
    class SoftwareAesGcmKeyProtector(
        keyBytes: ByteArray,
        override val schemeId: String = "jca-aes256gcm-v2",
    ) : AtRestKeyProtector {

        private val key = keyBytes.copyOf(32)
        private val rng = SecureRandom()

        override fun wrap(plaintext: ByteArray, aad: String): ByteArray {
            val iv = ByteArray(12).also { rng.nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
            val ciphertext = cipher.doFinal(plaintext)

            // [magic v2] [0x0c=12] [iv:12] [ciphertext]
            val result = ByteArray(2 + 12 + ciphertext.size)
            result[0] = WRAP_MAGIC_V2
            result[1] = 12
            System.arraycopy(iv, 0, result, 2, 12)
            System.arraycopy(ciphertext, 0, result, 14, ciphertext.size)
            return result
        }

        override fun unwrap(wrapped: ByteArray, aad: String): ByteArray {
            require(wrapped.size >= 30 && wrapped[0] == WRAP_MAGIC_V2) { "Invalid wrapped envelope" }
            val ivLen = wrapped[1].toInt() and 0xFF
            require(ivLen in 12..16 && wrapped.size >= 2 + ivLen + 16) { "Malformed GCM IV length" }
            val iv = wrapped.copyOfRange(2, 2 + ivLen)
            val ciphertext = wrapped.copyOfRange(2 + ivLen, wrapped.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
            return cipher.doFinal(ciphertext)
        }
    }

    // ── Fallback: software master key (used for compat; same AES-GCM as JCA) ──────────────────────────

    /**
     * Generates a random 32-byte master key, persists it under [directory] as a Base64
     * file, and wraps each value with [SoftwareAesGcmKeyProtector] using the same v2
     * envelope format as the KeyStore path.
     *
     * **Important**: the on-disk file stores the raw key material. This is strictly a
     * compat fallback for devices without Android KeyStore.
     */
    private class DirectoryFallbackKeyProtector(directory: File) : AtRestKeyProtector {

        /**
         * Locking on the class keeps two instances in one process from reading and rewriting the
         * key file at the same time.
         */
        private val delegate: SoftwareAesGcmKeyProtector = synchronized(DirectoryFallbackKeyProtector::class.java) {
            directory.mkdirs()
            val keyFile = File(directory, ".teleion_master_v2.key")
            // A missing, unreadable or non-32-byte key file is replaced by a new random key.
            // Values wrapped under the old key then fail to unwrap.
            val keyBytes = if (keyFile.exists()) {
                try {
                    java.util.Base64.getDecoder().decode(keyFile.readText(Charsets.UTF_8).trim())
                        .takeIf { it.size == 32 } ?: generateAndPersistKey(keyFile)
                } catch (_: Exception) {
                    generateAndPersistKey(keyFile)
                }
            } else {
                generateAndPersistKey(keyFile)
            }
            // Zeroing the local array does not affect the delegate, which took its own copy with
            // copyOf(32).
            SoftwareAesGcmKeyProtector(keyBytes, schemeId = "keystore-compat-aes256gcm-v2")
                .also { keyBytes.fill(0) }
        }

        override val schemeId: String get() = delegate.schemeId

        override fun wrap(plaintext: ByteArray, aad: String): ByteArray =
            delegate.wrap(plaintext, aad)

        override fun unwrap(wrapped: ByteArray, aad: String): ByteArray =
            delegate.unwrap(wrapped, aad)

        private fun generateAndPersistKey(keyFile: File): ByteArray {
            val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val tmp = File(keyFile.parentFile, keyFile.name + ".tmp")
            // Writing to a temporary file and then renaming it keeps a half-written key from
            // sitting under the real name if the write is interrupted.
            tmp.writeText(java.util.Base64.getEncoder().encodeToString(key), Charsets.UTF_8)
            // The old file is removed first because File.renameTo may fail when the target already
            // exists.
            if (keyFile.exists()) keyFile.delete()
            tmp.renameTo(keyFile)
            return key
        }
    }
}

/*
 * Creates a fresh P-256 key pair per instance and derives a TeleionSessionCipher from a peer's
 * Base64 SPKI public key and a session id. The constructor builds the pair and the encoded public
 * key to send to the peer. deriveSessionCipher then runs ECDH with the private key and feeds the
 * shared secret through the companion's HKDF to get a 32-byte key.
 */
package it.beltatia.teleion.crypto

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * ECDH P-256 effimero + HKDF-SHA256:
 * IKM = shared secret; salt = sessionId UTF-8; info = "teleion-e2e-aes256gcm-v1"; L=32.
 */
class EphemeralEcdhAgreement @Throws(
    InvalidAlgorithmParameterException::class,
    NoSuchAlgorithmException::class,
) constructor() {
    /**
     * The same pair serves every deriveSessionCipher call on this instance.
     */
    private val keyPair: KeyPair
    /**
     * The DER SubjectPublicKeyInfo in padded Base64, the same format deriveSessionCipher expects
     * from the peer.
     */
    val publicKeySpkiBase64: String

    init {
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec("secp256r1"))
        keyPair = kpg.generateKeyPair()
        publicKeySpkiBase64 =
            Base64.getEncoder().encodeToString(keyPair.public.encoded)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun deriveSessionCipher(remoteSpkiBase64: String, sessionId: String): TeleionSessionCipher {
        val remoteBytes = Base64.getDecoder().decode(remoteSpkiBase64)
        val kf = KeyFactory.getInstance("EC")
        // Bytes that are not a valid X.509 EC key throw InvalidKeySpecException; text that is not
        // Base64 already fails at decode.
        val remotePublic = kf.generatePublic(X509EncodedKeySpec(remoteBytes))
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(keyPair.private)
        ka.doPhase(remotePublic, true)
        val shared = ka.generateSecret()
        return try {
            val salt = sessionId.toByteArray(Charsets.UTF_8)
            val info = "teleion-e2e-aes256gcm-v1".toByteArray(Charsets.UTF_8)
            val key = hkdfSha256(shared, salt, info, 32)
            TeleionSessionCipher(key)
        } finally {
            // Zeroes the raw ECDH secret whether derivation succeeds or throws; the derived key
            // passes to TeleionSessionCipher and is not wiped here.
            shared.fill(0)
        }
    }

    companion object {
        fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, outputLength: Int): ByteArray {
            // With no salt, 32 zero bytes (the SHA-256 output size) act as the HMAC key.
            val s = if (salt.isEmpty()) ByteArray(32) else salt
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(s, "HmacSHA256"))
            val prk = mac.doFinal(ikm)
            // Fase expand: HMAC con chiave PRK
            val expandMac = Mac.getInstance("HmacSHA256")
            expandMac.init(SecretKeySpec(prk, "HmacSHA256"))
            val out = ByteArray(outputLength)
            var generated = 0
            var counter = 1
            var t = ByteArray(0)
            // Each round computes T(n) = HMAC(PRK, T(n-1) || info || n) with T(0) empty; 32 bytes
            // take one block, while 40 take a second block and copy 8 of it.
            while (generated < outputLength) {
                expandMac.reset()
                expandMac.update(t)
                expandMac.update(info)
                expandMac.update(counter.toByte())
                t = expandMac.doFinal()
                val copy = minOf(t.size, outputLength - generated)
                System.arraycopy(t, 0, out, generated, copy)
                generated += copy
                counter++
            }
            // The caller owns the returned bytes; only the intermediate PRK is cleared.
            prk.fill(0)
            return out
        }
    }
}

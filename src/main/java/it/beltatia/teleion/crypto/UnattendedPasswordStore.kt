/*
 * Hashes and checks passwords with PBKDF2-HMAC-SHA256 at 100,000 iterations and a 256-bit output,
 * encoding salt and hash as Base64 text. hashPassword returns the pair as (salt, hash), which
 * verifyPassword takes back in that order.
 */
package it.beltatia.teleion.crypto

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object UnattendedPasswordStore {

    /**
     * Each call without a salt draws 16 fresh random bytes; passing a stored salt reproduces the
     * same hash.
     */
    fun hashPassword(password: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): Pair<String, String> {
        val spec = PBEKeySpec(password.toCharArray(), salt, 100_000, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val hash = factory.generateSecret(spec).encoded
        spec.clearPassword()
        return Pair(
            Base64.getEncoder().encodeToString(salt),
            Base64.getEncoder().encodeToString(hash)
        )
    }

    fun verifyPassword(password: String, saltBase64: String, expectedHashBase64: String): Boolean {
        // Blank inputs return false before any hashing, but a non-blank string that is not valid
        // Base64 makes the decoder throw.
        if (password.isBlank() || saltBase64.isBlank() || expectedHashBase64.isBlank()) return false
        val salt = Base64.getDecoder().decode(saltBase64)
        val expectedHash = Base64.getDecoder().decode(expectedHashBase64)
        val spec = PBEKeySpec(password.toCharArray(), salt, 100_000, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val actualHash = factory.generateSecret(spec).encoded
        spec.clearPassword()
        // Stored hashes of a different length compare as unequal.
        return MessageDigest.isEqual(actualHash, expectedHash)
    }
}

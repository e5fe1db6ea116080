/*
 * Turns a team vault passphrase into key material and uses it to seal and open vault JSON
 * documents. deriveKeyMaterial stretches the trimmed passphrase with PBKDF2 into a 32-byte root.
 * Three hkdfSha256 calls with different info labels then expand that root into a hex vault id, a
 * hex bearer token with its SHA-256 verifier, and a cipher. encryptJsonDocument and
 * decryptJsonDocument both hand the cipher the string from buildAad(vaultId, revision), so the
 * envelope's vaultId and revision fields must reproduce the values used when it was written.
 * buildVaultEndpointBaseUrl maps the relay WebSocket URL to the HTTP base of the vault endpoint.
 */
package it.beltatia.teleion.crypto

import java.security.MessageDigest

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import org.json.JSONObject

/**
 * Derivazione passphrase → identificativo Vault, bearer di autenticazione e chiave AES condivisa.
 *
 * PBKDF2 con sale statico.
 * HKDF: VaultId 128-bit, token 256-bit, chiave payload 256-bit.
 */
object TeleionTeamVaultCrypto {

    /**
     * Changing this count changes every derived id, token and key for the same passphrase.
     */
    const val PBKDF2_ITERATIONS = 120_000

    /**
     * With fixed salts the derivation is deterministic: the same trimmed passphrase yields the
     * same id, token and key on every call.
     */
    private val pbkdf2Salt = "Teleion.TeamVault.Salt.v1".toByteArray(Charsets.UTF_8)
    private val hkdfSalt = "Teleion.TeamVault.HkdfSalt.v1".toByteArray(Charsets.UTF_8)

    private val infoVaultId = "teleion-team-vault-id-v1".toByteArray(Charsets.UTF_8)
    private val infoAuthToken = "teleion-team-vault-auth-v1".toByteArray(Charsets.UTF_8)
    private val infoAesKey = "teleion-team-vault-aes256-v1".toByteArray(Charsets.UTF_8)

    fun deriveKeyMaterial(passphrase: String): TeamVaultKeyMaterial {
        // Leading and trailing whitespace is ignored, and the length rule applies after trimming,
        // so "  secret123 " becomes "secret123" (9 characters) and passes.
        val trimmed = passphrase.trim()
        require(trimmed.length >= 8) { "La passphrase del Team Vault deve contenere almeno 8 caratteri." }

        val spec = PBEKeySpec(trimmed.toCharArray(), pbkdf2Salt, PBKDF2_ITERATIONS, 256)
        val rootHash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        spec.clearPassword()
        return try {
            // 16 bytes become a 32-character hex vault id, and 32 bytes become a 64-character hex
            // token.
            val vaultIdBytes = EphemeralEcdhAgreement.hkdfSha256(rootHash, hkdfSalt, infoVaultId, 16)
            val authTokenBytes = EphemeralEcdhAgreement.hkdfSha256(rootHash, hkdfSalt, infoAuthToken, 32)
            val aesKeyBytes = EphemeralEcdhAgreement.hkdfSha256(rootHash, hkdfSalt, infoAesKey, 32)
            try {
                // "%02x" keeps two digits per byte, so 0x0a gives "0a" and the byte -1 gives "ff".
                val vaultId = vaultIdBytes.joinToString("") { "%02x".format(it) }
                val authTokenHex = authTokenBytes.joinToString("") { "%02x".format(it) }
                // The verifier is the SHA-256 of the hex token text, not of the raw token bytes
                val verifierHex = MessageDigest.getInstance("SHA-256")
                    .digest(authTokenHex.toByteArray(Charsets.US_ASCII))
                    .joinToString("") { "%02x".format(it) }
                TeamVaultKeyMaterial(
                    vaultId,
                    authTokenHex,
                    verifierHex,
                    TeleionSessionCipher(aesKeyBytes)
                )
            } finally {
                // This inner finally also runs if hex formatting or hashing throws, so the
                // intermediate arrays are cleared either way.
                vaultIdBytes.fill(0)
                authTokenBytes.fill(0)
                aesKeyBytes.fill(0)
            }
        } finally {
            // The outer finally clears the root hash even when an HKDF call fails.
            rootHash.fill(0)
        }
    }

    /**
     * The id is lowercased, so ("AB12", 3) and ("ab12", 3) both give "teleion-vault:ab12:3".
     */
    fun buildAad(vaultId: String, revision: Long): String =
        "teleion-vault:${vaultId.lowercase()}:$revision"

    fun encryptJsonDocument(keys: TeamVaultKeyMaterial, revision: Long, documentJson: JSONObject): JSONObject {
        val plaintext = documentJson.toString().toByteArray(Charsets.UTF_8)
        val ciphertextBase64 = keys.cipher.encryptToBase64(plaintext, buildAad(keys.vaultId, revision))
        return JSONObject()
            .put("vaultId", keys.vaultId)
            .put("revision", revision)
            .put("updatedAtUnixMs", documentJson.optLong("updatedAtUnixMs", System.currentTimeMillis()))
            .put("ciphertextBase64", ciphertextBase64)
    }

    fun decryptJsonDocument(keys: TeamVaultKeyMaterial, envelopeJson: JSONObject): JSONObject {
        // A missing vaultId falls back to the key's id and a missing revision to 0, while a
        // missing ciphertextBase64 makes getString throw.
        val vaultId = envelopeJson.optString("vaultId", keys.vaultId)
        val revision = envelopeJson.optLong("revision", 0L)
        val ciphertextBase64 = envelopeJson.getString("ciphertextBase64")
        val plaintext = keys.cipher.decryptFromBase64(
            ciphertextBase64,
            buildAad(vaultId, revision)
        )
        return JSONObject(String(plaintext, Charsets.UTF_8))
    }

    fun buildVaultEndpointBaseUrl(relayWsUrl: String): String {
        val raw = relayWsUrl.trim().ifBlank { "wss://relay.example/teleion/ws" }
        val asHttp = when {
            raw.startsWith("wss://", ignoreCase = true) ->
                "https://${raw.substring(6)}"
            raw.startsWith("ws://", ignoreCase = true) ->
                "http://${raw.substring(5)}"
            else -> raw
        }
        val base = asHttp.trimEnd('/')
        return (if (base.endsWith("/ws", ignoreCase = true)) base.substring(0, base.length - 3) else base) +
            "/team-vault"
    }

}

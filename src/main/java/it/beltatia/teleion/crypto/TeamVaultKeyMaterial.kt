package it.beltatia.teleion.crypto

/**
 * Materiale vault condiviso con il team; [cipher] viene distrutto da [close].
 */
class TeamVaultKeyMaterial(
    val vaultId: String,
    val authTokenHex: String,
    val tokenVerifierSha256Hex: String,
    val cipher: TeleionSessionCipher,
) : AutoCloseable {
    override fun close() {
        // Only the cipher is destroyed; the string fields stay readable.
        cipher.destroy()
    }
}

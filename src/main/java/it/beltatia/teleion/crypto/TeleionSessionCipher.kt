/*
 * Encrypts and decrypts packets with AES-256-GCM under one 32-byte session key, using a fresh
 * random 12-byte IV per packet and a UTF-8 channel string as associated data. encrypt lays out iv
 * || tag || ciphertext, and decrypt reorders that back to the JCA ciphertext || tag layout before
 * verifying. The Base64 and P2P helpers only wrap these two calls. destroy zeroes the key copy
 * that every call reads, so it belongs after the last use.
 */
package it.beltatia.teleion.crypto

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class TeleionSessionCipher(keyBytes: ByteArray) {
    /**
     * A private copy keeps later changes to the caller's array from altering the key.
     */
    private val key = keyBytes.copyOf()
    private val rng = SecureRandom()

    init {
        require(key.size == 32) { "AES-256 key must be 32 bytes" }
    }

    fun encrypt(plaintext: ByteArray, associatedChannel: String): ByteArray {
        val iv = ByteArray(12).also { rng.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, iv),
        )
        // Decryption must pass the same channel string, or doFinal fails tag verification.
        cipher.updateAAD(associatedChannel.toByteArray(Charsets.UTF_8))

        val ciphertextAndTag = cipher.doFinal(plaintext)
        // JCA AES/GCM/NoPadding returns ciphertext || tag; the packet carries
        // the tag right after the IV: iv || tag || ciphertext.
        val tagOffset = ciphertextAndTag.size - 16
        val ciphertext = ciphertextAndTag.copyOfRange(0, tagOffset)
        val tag = ciphertextAndTag.copyOfRange(tagOffset, ciphertextAndTag.size)

        val packet = ByteArray(12 + tag.size + ciphertext.size)
        System.arraycopy(iv, 0, packet, 0, iv.size)
        System.arraycopy(tag, 0, packet, iv.size, tag.size)
        System.arraycopy(ciphertext, 0, packet, iv.size + tag.size, ciphertext.size)
        return packet
    }

    fun decrypt(packet: ByteArray, associatedChannel: String): ByteArray {
        // 28 is the 12-byte IV plus the 16-byte tag, which is exactly the size of a packet for an
        // empty plaintext.
        require(packet.size >= 28) { "Encrypted Teleion packet too short" }
        val iv = packet.copyOfRange(0, 12)
        val tag = packet.copyOfRange(12, 28)
        val ciphertext = packet.copyOfRange(28, packet.size)

        // Reassemble the JCA layout: ciphertext, followed by AES-GCM tag.
        val ciphertextAndTag = ByteArray(ciphertext.size + tag.size).also {
            System.arraycopy(ciphertext, 0, it, 0, ciphertext.size)
            System.arraycopy(tag, 0, it, ciphertext.size, tag.size)
        }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, iv),
        )
        cipher.updateAAD(associatedChannel.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(ciphertextAndTag)
    }

    fun encryptToBase64(plaintext: ByteArray, associatedChannel: String): String =
        Base64.getEncoder().encodeToString(encrypt(plaintext, associatedChannel))

    fun decryptFromBase64(packetBase64: String, associatedChannel: String): ByteArray =
        decrypt(Base64.getDecoder().decode(packetBase64), associatedChannel)

    fun encryptP2pPacket(plaintext: ByteArray): ByteArray = encrypt(plaintext, P2P_UDP_AAD)

    fun tryDecryptP2pPacket(packet: ByteArray): ByteArray? =
        try {
            // Short, tampered or wrong-channel packets yield null instead of an exception.
            if (packet.size < 28) null else decrypt(packet, P2P_UDP_AAD)
        } catch (_: Exception) {
            null
        }

    /** Best-effort: zeroizes the AES key in memory. */
    fun destroy() {
        key.fill(0)
    }

    companion object {
        const val P2P_UDP_AAD = "teleion-p2p-udp-v1"
    }
}

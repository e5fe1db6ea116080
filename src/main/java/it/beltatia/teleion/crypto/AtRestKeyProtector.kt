/*
 * Declares a contract for protecting key bytes at rest. wrap turns plaintext plus an
 * associated-data string into opaque bytes. unwrap takes those bytes, with the aad given to wrap,
 * back to plaintext.
 */
package it.beltatia.teleion.crypto

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Protezione at-rest di chiavi. */
interface AtRestKeyProtector {
    /**
     * An identifier string that each implementation reports; the interface gives it no format.
     */
    val schemeId: String

    /** Protegge [plaintext] con i dati associati [aad]. */
    fun wrap(plaintext: ByteArray, aad: String): ByteArray

    /** Decifra ciò che [wrap] ha prodotto. */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Only unwrap declares checked exceptions, which cover key store, key, cipher setup and
     * padding failures; Java callers must handle them, Kotlin callers need not.
     */
    fun unwrap(wrapped: ByteArray, aad: String): ByteArray
}

/*
 * Each call returns a new stream over the same bytes, allowing rereads.
 */
package it.beltatia.teleion.protocol

internal class ByteStreamSupplier(private val contentBytes: ByteArray) : () -> java.io.InputStream {
    override fun invoke(): java.io.InputStream {
        return java.io.ByteArrayInputStream(contentBytes)
    }
}

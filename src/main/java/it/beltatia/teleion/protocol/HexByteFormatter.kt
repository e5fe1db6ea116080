/*
 * Formats a byte as two lowercase hex digits; the 0xff mask turns -1 into ff.
 */
package it.beltatia.teleion.protocol

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence {
        return "%02x".format(b.toInt() and 0xff)
    }
}

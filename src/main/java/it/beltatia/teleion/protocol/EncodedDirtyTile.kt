/*
 * Holds one JPEG-encoded rectangular tile with its position and size. Equality and hashing are
 * overridden so that two tiles compare by the contents of their byte arrays, not by array
 * identity.
 */
package it.beltatia.teleion.protocol

data class EncodedDirtyTile(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val jpegBytes: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EncodedDirtyTile) return false
        return x == other.x &&
            y == other.y &&
            width == other.width &&
            height == other.height &&
            jpegBytes.contentEquals(other.jpegBytes)
    }

    override fun hashCode(): Int {
        var result = x
        result = 31 * result + y
        result = 31 * result + width
        result = 31 * result + height
        // The content hash keeps hashCode consistent with the contentEquals check in equals.
        result = 31 * result + jpegBytes.contentHashCode()
        return result
    }
}

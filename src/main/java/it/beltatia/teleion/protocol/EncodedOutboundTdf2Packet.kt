/*
 * Describes one encoded outbound frame packet: its sequence number, keyframe flag, dirty tile
 * count, frame size, capture time and encoded bytes. Equality and hashing are rewritten to compare
 * the byte array by content, because a data class otherwise compares arrays by reference.
 */
package it.beltatia.teleion.protocol

data class EncodedOutboundTdf2Packet(
    val sequence: Long,
    val isKeyframe: Boolean,
    val dirtyTileCount: Int,
    val width: Int,
    val height: Int,
    val capturedAtUnixMs: Long,
    val tdf2Bytes: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EncodedOutboundTdf2Packet) return false
        return sequence == other.sequence &&
            isKeyframe == other.isKeyframe &&
            dirtyTileCount == other.dirtyTileCount &&
            width == other.width &&
            height == other.height &&
            capturedAtUnixMs == other.capturedAtUnixMs &&
            tdf2Bytes.contentEquals(other.tdf2Bytes)
    }

    override fun hashCode(): Int {
        // The Long fields pass through hashCode() because the accumulator is an Int.
        var result = sequence.hashCode()
        result = 31 * result + isKeyframe.hashCode()
        result = 31 * result + dirtyTileCount
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + capturedAtUnixMs.hashCode()
        result = 31 * result + tdf2Bytes.contentHashCode()
        return result
    }
}

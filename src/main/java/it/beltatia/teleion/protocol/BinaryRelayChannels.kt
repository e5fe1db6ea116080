/*
 * Defines single-byte channel codes for binary relay messages and maps each code to its string
 * channel name.
 */
package it.beltatia.teleion.protocol

// Mappatura channel ID binari → nomi canale stringa (protocollo relay)
object BinaryRelayChannels {
    const val TDF2_FRAME: Byte = 0x01
    const val FRAME_ACK: Byte = 0x02
    const val MOUSE_MOVE: Byte = 0x03
    const val CURSOR_UPDATE: Byte = 0x04
    const val KEYFRAME_REQUEST: Byte = 0x05

    /**
     * Any unlisted code maps to "bin"; for example, 0x06 gives "bin".
     */
    fun toChannelName(code: Byte): String = when (code) {
        TDF2_FRAME -> "tdf2"
        FRAME_ACK -> "fack"
        MOUSE_MOVE -> "binput"
        CURSOR_UPDATE -> "cursor"
        KEYFRAME_REQUEST -> "kfreq"
        else -> "bin"
    }
}

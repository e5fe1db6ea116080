package it.beltatia.teleion.protocol

/** P2P datagram channel byte identifiers. */
object P2pDatagramChannels {
    /**
     * Values must stay distinct, since each byte selects exactly one channel.
     */
    const val MOUSE_MOVE:   Byte = 1  // cursor movement
    const val AUDIO:        Byte = 2  // audio data
    const val FRAME_ACK:    Byte = 3  // frame acknowledgement
    const val CURSOR_POS:   Byte = 4  // cursor position
    const val KEYFRAME_REQ: Byte = 5  // keyframe request
}

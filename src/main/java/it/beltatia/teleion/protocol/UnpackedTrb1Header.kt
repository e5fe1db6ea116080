package it.beltatia.teleion.protocol

/** One unpacked TRB1 relay frame: channel, session credentials and the opaque payload. */
data class UnpackedTrb1Header(
    val channelCode: Byte,
    val sessionId: String,
    val sessionToken: String,
    val payload: ByteArray
)

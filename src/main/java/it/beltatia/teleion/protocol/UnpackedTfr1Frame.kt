package it.beltatia.teleion.protocol

/** One unpacked TFR1 frame: header values and its single JPEG. */
data class UnpackedTfr1Frame(
    val sequence: Long,
    val monitorIndex: Int,
    val width: Int,
    val height: Int,
    val capturedAtUnixMs: Long,
    val qualityProfile: String,
    val jpegBytes: ByteArray
)

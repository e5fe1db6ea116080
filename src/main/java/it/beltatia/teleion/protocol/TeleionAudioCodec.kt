package it.beltatia.teleion.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * TAD1 audio packets: "TAD1", sample rate (int), channels (byte), samples per channel (ushort), then
 * per channel a predictor (short) and a step index (byte), then IMA ADPCM nibbles, low nibble
 * first, channels interleaved sample by sample. All numbers are big-endian.
 */
object TeleionAudioCodec {
    class DecodedPcm(val sampleRate: Int, val channels: Int, val samples: ShortArray)

    private const val HEADER_BYTES = 11

    private val STEP_TABLE = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97,
        107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
        876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871,
        5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
        24623, 27086, 29794, 32767,
    )
    private val INDEX_TABLE = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)

    /** Decodes one TAD1 packet to interleaved PCM16; null when the packet is malformed. */
    fun decodeImaAdpcm(packet: ByteArray): DecodedPcm? {
        if (packet.size < HEADER_BYTES || String(packet, 0, 4, Charsets.US_ASCII) != "TAD1") return null
        val buf = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN)
        val sampleRate = buf.getInt(4)
        val channels = packet[8].toInt() and 0xFF
        val frames = buf.getShort(9).toInt() and 0xFFFF
        if (sampleRate <= 0 || channels !in 1..2) return null
        val dataStart = HEADER_BYTES + 3 * channels
        if (packet.size < dataStart + (frames * channels + 1) / 2) return null
        val predictor = IntArray(channels) { c -> buf.getShort(HEADER_BYTES + 3 * c).toInt() }
        val index = IntArray(channels) { c -> (packet[HEADER_BYTES + 3 * c + 2].toInt() and 0xFF).coerceIn(0, 88) }
        val out = ShortArray(frames * channels)
        for (n in out.indices) {
            val c = n % channels
            val byte = packet[dataStart + n / 2].toInt() and 0xFF
            val nibble = if (n % 2 == 0) byte and 0x0F else byte shr 4
            val step = STEP_TABLE[index[c]]
            var diff = step shr 3
            if (nibble and 1 != 0) diff += step shr 2
            if (nibble and 2 != 0) diff += step shr 1
            if (nibble and 4 != 0) diff += step
            predictor[c] = (if (nibble and 8 != 0) predictor[c] - diff else predictor[c] + diff).coerceIn(-32768, 32767)
            index[c] = (index[c] + INDEX_TABLE[nibble and 7]).coerceIn(0, 88)
            out[n] = predictor[c].toShort()
        }
        return DecodedPcm(sampleRate, channels, out)
    }
}

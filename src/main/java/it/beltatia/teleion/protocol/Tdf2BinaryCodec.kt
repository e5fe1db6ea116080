/*
 * Encodes and decodes several byte layouts: TDF2 tiled frames, TFR1 single-JPEG frames, TRB1
 * envelopes tagged with a session id and token, 24-byte frame acks, mouse-move and cursor
 * payloads, and TAD1 audio datagrams. Every multi-byte field is written and read big-endian
 * through absolute-index ByteBuffer calls, so no buffer position carries over between steps. Each
 * pack method sizes a fresh array exactly before filling it. Each tryUnpack or tryDecode method
 * returns null when its magic, length or range checks fail. Normalized cursor coordinates travel
 * either as 16-bit fractions of 65535 or as raw IEEE-754 doubles, depending on the payload.
 */
package it.beltatia.teleion.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

object Tdf2BinaryCodec {
    /**
     * Builds a 34-byte header followed by one 12-byte record plus the JPEG bytes for each tile.
     * For example, two tiles of 1000 and 500 bytes give 34 + 1012 + 512 = 1558 bytes.
     */
    fun packTdf2(
        isKeyframe: Boolean,
        cursorVisible: Boolean,
        monitorIndex: Int,
        sequence: Long,
        fullWidth: Int,
        fullHeight: Int,
        capturedAtUnixMs: Long,
        cursorNormX: Double,
        cursorNormY: Double,
        qualityProfile: String,
        tiles: List<EncodedDirtyTile>
    ): ByteArray {
        // The total is computed first so the array is allocated once; the later arraycopy calls
        // depend on this exact size.
        var totalPayload = HEADER_BYTES
        tiles.forEach { totalPayload += 12 + it.jpegBytes.size }
        val packet = ByteArray(totalPayload)
        val buffer = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN)

        // The magic "TDF" followed by version byte 2 is exactly what tryUnpackTdf2 checks.
        packet[0] = 'T'.code.toByte()
        packet[1] = 'D'.code.toByte()
        packet[2] = 'F'.code.toByte()
        packet[3] = 2

        // Bit 0 marks a keyframe and bit 1 marks a visible cursor; all other bits stay zero.
        val flags = (
            (if (isKeyframe) 1 else 0) or
            (if (cursorVisible) 2 else 0)
            ).toByte()
        packet[4] = flags
        // Clamped to one unsigned byte, so 300 is stored as 255 and -1 as 0.
        packet[5] = (monitorIndex.coerceIn(0, 255)).toByte()
        buffer.putLong(6, sequence)
        // Clamped to 1..65535 and stored in a signed short, so 40000 is written with the sign bit
        // set; tryUnpackTdf2 masks the value with 0xFFFF and reads 40000 back.
        buffer.putShort(14, fullWidth.coerceIn(1, 65535).toShort())
        buffer.putShort(16, fullHeight.coerceIn(1, 65535).toShort())
        buffer.putLong(18, capturedAtUnixMs)
        buffer.putShort(26, encodeNormU16(cursorNormX))
        buffer.putShort(28, encodeNormU16(cursorNormY))

        // Unknown profile names fall back to code 1, so they decode as "balanced".
        val qualityCode = when (qualityProfile) {
            "fast" -> 0
            "balanced" -> 1
            "best" -> 2
            "ultra" -> 3
            else -> 1
        }
        packet[30] = qualityCode.toByte()
        // Byte 31 is written as zero, and tryUnpackTdf2 never reads it.
        packet[31] = 0
        // The tile count occupies bytes 32–33; tryUnpackTdf2 rejects any count above 256.
        buffer.putShort(32, tiles.size.toShort())

        var offset = HEADER_BYTES
        // Each record holds x, y, width and height as 16-bit values, then a 32-bit JPEG length,
        // then the JPEG bytes. The offset advances by 12 plus that length.
        tiles.forEach { tile ->
            buffer.putShort(offset, tile.x.toShort())
            buffer.putShort(offset + 2, tile.y.toShort())
            buffer.putShort(offset + 4, tile.width.toShort())
            buffer.putShort(offset + 6, tile.height.toShort())
            buffer.putInt(offset + 8, tile.jpegBytes.size)
            System.arraycopy(tile.jpegBytes, 0, packet, offset + 12, tile.jpegBytes.size)
            offset += 12 + tile.jpegBytes.size
        }
        return packet
    }

    /**
     * Header layout: magic 0–3, flags 4, monitor 5, sequence 6–13, width 14–15, height 16–17,
     * capture time 18–25, cursor X 26–27, cursor Y 28–29, quality 30, zero byte 31, tile count
     * 32–33.
     */
    const val HEADER_BYTES = 34

    /**
     * Returns null on any of these: a short packet, wrong magic or version, zero width or height,
     * more than 256 tiles, a truncated tile record, a non-positive or overlong JPEG length, or
     * bytes left over after the last tile.
     */
    fun tryUnpackTdf2(packet: ByteArray): UnpackedTdf2Frame? {
        if (packet.size < HEADER_BYTES) return null
        if (packet[0] != 'T'.code.toByte() || packet[1] != 'D'.code.toByte() || packet[2] != 'F'.code.toByte() || packet[3] != 2.toByte()) {
            return null
        }
        val buffer = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN)
        val flags = packet[4].toInt()
        val isKeyframe = (flags and 1) != 0
        val cursorVisible = (flags and 2) != 0
        val monitorIndex = packet[5].toInt() and 0xFF
        val sequence = buffer.getLong(6)
        val fullWidth = buffer.getShort(14).toInt() and 0xFFFF
        val fullHeight = buffer.getShort(16).toInt() and 0xFFFF
        val capturedAtUnixMs = buffer.getLong(18)
        val cursorNormX = decodeNormU16(buffer.getShort(26))
        val cursorNormY = decodeNormU16(buffer.getShort(28))
        val qualityProfile = when (packet[30].toInt() and 0xFF) {
            0 -> "fast"
            1 -> "balanced"
            2 -> "best"
            3 -> "ultra"
            else -> "balanced"
        }
        val tileCount = buffer.getShort(32).toInt() and 0xFFFF
        // After masking, width and height can only fail this check by being 0. The cap of 256 also
        // bounds the ArrayList preallocation below.
        if (fullWidth <= 0 || fullHeight <= 0 || tileCount > 256) return null
        var offset = HEADER_BYTES
        val tiles = ArrayList<EncodedDirtyTile>(tileCount)
        var i = 0
        while (i < tileCount) {
            // The 12-byte record header must fit before the getShort and getInt reads; otherwise
            // those reads would throw IndexOutOfBoundsException.
            if (offset + 12 > packet.size) return null
            val x = buffer.getShort(offset).toInt() and 0xFFFF
            val y = buffer.getShort(offset + 2).toInt() and 0xFFFF
            val width = buffer.getShort(offset + 4).toInt() and 0xFFFF
            val height = buffer.getShort(offset + 6).toInt() and 0xFFFF
            val jpegSize = buffer.getInt(offset + 8)
            // Comparing against the remaining length, instead of adding jpegSize to offset, keeps
            // a huge declared size from overflowing Int.
            if (jpegSize <= 0 || jpegSize > packet.size - offset - 12) return null
            val jpeg = packet.copyOfRange(offset + 12, offset + 12 + jpegSize)
            tiles.add(EncodedDirtyTile(x, y, width, height, jpeg))
            offset += 12 + jpegSize
            i += 1
        }
        // The packet must end exactly after the last tile; any trailing byte invalidates the whole
        // packet.
        if (offset != packet.size) return null
        return UnpackedTdf2Frame(
            isKeyframe = isKeyframe,
            cursorVisible = cursorVisible,
            monitorIndex = monitorIndex,
            sequence = sequence,
            fullWidth = fullWidth,
            fullHeight = fullHeight,
            capturedAtUnixMs = capturedAtUnixMs,
            cursorNormX = cursorNormX,
            cursorNormY = cursorNormY,
            qualityProfile = qualityProfile,
            tiles = tiles
        )
    }

    /**
     * Lays out a 30-byte header and then the whole JPEG. The header holds magic "TFR" and version
     * 1, quality at 4, monitor at 5, sequence at 6–13, and width and height at 14–21 as full
     * 32-bit ints without clamping. The capture time sits at 22–29.
     */
    fun packTfr1(
        sequence: Long,
        monitorIndex: Int,
        width: Int,
        height: Int,
        capturedAtUnixMs: Long,
        qualityProfile: String,
        jpegBytes: ByteArray
    ): ByteArray {
        val packet = ByteArray(HEADER_BYTES_ASYNC + jpegBytes.size)
        val buffer = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN)
        packet[0] = 'T'.code.toByte()
        packet[1] = 'F'.code.toByte()
        packet[2] = 'R'.code.toByte()
        packet[3] = 1
        val qualityCode = when (qualityProfile) {
            "fast" -> 0
            "balanced" -> 1
            "best" -> 2
            "ultra" -> 3
            else -> 1
        }
        packet[4] = qualityCode.toByte()
        packet[5] = monitorIndex.coerceIn(0, 255).toByte()
        buffer.putLong(6, sequence)
        buffer.putInt(14, width)
        buffer.putInt(18, height)
        buffer.putLong(22, capturedAtUnixMs)
        System.arraycopy(jpegBytes, 0, packet, HEADER_BYTES_ASYNC, jpegBytes.size)
        return packet
    }

    private const val HEADER_BYTES_ASYNC = 30

    /**
     * NaN and infinities become 0; other values are clamped to 0..1 and scaled to 0..65535. For
     * example, 0.5 gives 32767.5, which rounds to 32768 and is stored as short -32768;
     * decodeNormU16 masks this back to 32768, about 0.500008.
     */
    private fun encodeNormU16(v: Double): Short {
        val clamped = if (v.isNaN() || v.isInfinite()) 0.0 else v.coerceIn(0.0, 1.0)
        return (clamped * 65535.0).roundToInt().coerceIn(0, 65535).toShort()
    }

    /**
     * The size must exceed 30, so at least one JPEG byte is required. Width and height are
     * returned exactly as read, as signed ints, with no range check.
     */
    fun tryUnpackTfr1(frameBytes: ByteArray): UnpackedTfr1Frame? {
        if (frameBytes.size <= HEADER_BYTES_ASYNC) return null
        if (frameBytes[0] != 'T'.code.toByte() || frameBytes[1] != 'F'.code.toByte() || frameBytes[2] != 'R'.code.toByte() || frameBytes[3] != 1.toByte()) {
            return null
        }
        val buffer = ByteBuffer.wrap(frameBytes).order(ByteOrder.BIG_ENDIAN)
        val qualityProfile = when (frameBytes[4].toInt() and 0xFF) {
            0 -> "fast"
            1 -> "balanced"
            2 -> "best"
            3 -> "ultra"
            else -> "balanced"
        }
        val monitorIndex = frameBytes[5].toInt() and 0xFF
        val sequence = buffer.getLong(6)
        val width = buffer.getInt(14)
        val height = buffer.getInt(18)
        val capturedAtUnixMs = buffer.getLong(22)
        val jpeg = frameBytes.copyOfRange(HEADER_BYTES_ASYNC, frameBytes.size)
        return UnpackedTfr1Frame(
            sequence = sequence,
            monitorIndex = monitorIndex,
            width = width,
            height = height,
            capturedAtUnixMs = capturedAtUnixMs,
            qualityProfile = qualityProfile,
            jpegBytes = jpeg
        )
    }

    /**
     * The 7-byte fixed part is magic "TRB", version 1, the channel code, the session id length and
     * the token length. The ASCII id, the token and the unchanged payload follow; each length is
     * kept in a single byte.
     */
    fun packTrb1(
        channelCode: Byte,
        sessionId: String,
        sessionToken: String,
        encryptedPayload: ByteArray
    ): ByteArray {
        val sidBytes = sessionId.toByteArray(Charsets.US_ASCII)
        val tokBytes = sessionToken.toByteArray(Charsets.US_ASCII)
        val header = 7 + sidBytes.size + tokBytes.size
        val packet = ByteArray(header + encryptedPayload.size)
        packet[0] = 'T'.code.toByte()
        packet[1] = 'R'.code.toByte()
        packet[2] = 'B'.code.toByte()
        packet[3] = 1
        packet[4] = channelCode
        packet[5] = sidBytes.size.toByte()
        packet[6] = tokBytes.size.toByte()
        System.arraycopy(sidBytes, 0, packet, 7, sidBytes.size)
        System.arraycopy(tokBytes, 0, packet, 7 + sidBytes.size, tokBytes.size)
        System.arraycopy(encryptedPayload, 0, packet, 7 + sidBytes.size + tokBytes.size, encryptedPayload.size)
        return packet
    }

    /**
     * Rejects packets under 10 bytes, wrong magic, an empty id or token, and packets with no
     * payload byte. For example, an id length of 4 and a token length of 8 need at least 7 + 4 + 8
     * + 1 = 20 bytes.
     */
    fun tryUnpackTrb1(packet: ByteArray): UnpackedTrb1Header? {
        if (packet.size < 10) return null
        if (packet[0] != 'T'.code.toByte() || packet[1] != 'R'.code.toByte() || packet[2] != 'B'.code.toByte() || packet[3] != 1.toByte()) {
            return null
        }
        val channelCode = packet[4]
        val sessionIdLen = packet[5].toInt() and 0xFF
        val tokenLen = packet[6].toInt() and 0xFF
        var offset = 7
        if (sessionIdLen == 0 || tokenLen == 0 || packet.size <= offset + sessionIdLen + tokenLen) return null
        val sessionId = String(packet, offset, sessionIdLen, Charsets.US_ASCII)
        offset += sessionIdLen
        val sessionToken = String(packet, offset, tokenLen, Charsets.US_ASCII)
        offset += tokenLen
        val payload = packet.copyOfRange(offset, packet.size)
        return UnpackedTrb1Header(channelCode, sessionId, sessionToken, payload)
    }

    /**
     * Three big-endian longs with no magic; tryUnpackBinaryFrameAck accepts exactly 24 bytes and
     * returns the longs in the same order.
     */
    fun packBinaryFrameAck(sequence: Long, capturedAtUnixMs: Long, viewerReceivedUnixMs: Long): ByteArray {
        val packet = ByteArray(24)
        val buffer = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN)
        buffer.putLong(0, sequence)
        buffer.putLong(8, capturedAtUnixMs)
        buffer.putLong(16, viewerReceivedUnixMs)
        return packet
    }

    fun tryUnpackBinaryFrameAck(payload: ByteArray): Triple<Long, Long, Long>? {
        if (payload.size != 24) return null
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        return Triple(buffer.getLong(0), buffer.getLong(8), buffer.getLong(16))
    }

    /**
     * The 18-byte layout is the monitor index as a short in 0..255, then X and Y as raw double
     * bits. coerceIn returns NaN unchanged, so a NaN coordinate is written as-is and the decoder
     * rejects it.
     */
    fun packMouseMovePayload(monitorIndex: Int, normX: Double, normY: Double): ByteArray {
        val payload = ByteArray(18)
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        buffer.putShort(0, monitorIndex.coerceIn(0, 255).toShort())
        buffer.putLong(2, normX.coerceIn(0.0, 1.0).toRawBits())
        buffer.putLong(10, normY.coerceIn(0.0, 1.0).toRawBits())
        return payload
    }

    fun tryDecodeMouseMovePayload(payload: ByteArray): Triple<Int, Double, Double>? {
        if (payload.size != 18) return null
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        // The monitor index is read as a signed short without masking, unlike the byte fields in
        // the frame decoders.
        val monitorIndex = buffer.getShort(0).toInt()
        val normX = Double.fromBits(buffer.getLong(2))
        val normY = Double.fromBits(buffer.getLong(10))
        if (normX.isNaN() || normX.isInfinite() || normY.isNaN() || normY.isInfinite()) return null
        if (normX !in 0.0..1.0 || normY !in 0.0..1.0) return null
        return Triple(monitorIndex, normX, normY)
    }

    /**
     * Drops the 8-byte prefix and returns the rest if it is a TAD1 packet of at least 13 bytes, or null.
     */
    fun tryUnpackAudioDatagram(payload: ByteArray): ByteArray? {
        if (payload.size <= 8) return null
        // The first 8 bytes are dropped without inspection, and the returned array starts with the
        // TAD1 magic.
        val plain = payload.copyOfRange(8, payload.size)
        if (plain.size < 13) return null
        if (plain[0] != 'T'.code.toByte() || plain[1] != 'A'.code.toByte() || plain[2] != 'D'.code.toByte() || plain[3] != '1'.code.toByte()) {
            return null
        }
        return plain
    }

    /**
     * Decodes a 5-, 6- or 19-byte cursor payload into (visible, normX, normY).
     */
    fun tryDecodeCursorPayload(payload: ByteArray): Triple<Boolean, Double, Double>? {
        // The 5-byte form holds flag, X and Y at offsets 0, 1 and 3. The 6-byte form skips byte 1
        // and reads X at 2 and Y at 4. The 19-byte form reads doubles at 3 and 11 and range-checks
        // them, since only the 16-bit forms are always within 0..1.
        return when (payload.size) {
            5 -> {
                val buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
                Triple(
                    (payload[0].toInt() and 0xFF) != 0,
                    decodeNormU16(buffer.getShort(1)),
                    decodeNormU16(buffer.getShort(3))
                )
            }
            6 -> {
                val buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
                Triple(
                    (payload[0].toInt() and 0xFF) != 0,
                    decodeNormU16(buffer.getShort(2)),
                    decodeNormU16(buffer.getShort(4))
                )
            }
            19 -> {
                val buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
                val cursorVisible = (payload[0].toInt() and 0xFF) != 0
                val normX = Double.fromBits(buffer.getLong(3))
                val normY = Double.fromBits(buffer.getLong(11))
                if (normX.isNaN() || normX.isInfinite() || normY.isNaN() || normY.isInfinite()) return null
                if (normX !in 0.0..1.0 || normY !in 0.0..1.0) return null
                Triple(cursorVisible, normX, normY)
            }
            else -> null
        }
    }

    private fun decodeNormU16(raw: Short): Double {
        // The mask restores the unsigned value, so raw 0 gives 0.0 and raw -1 (65535) gives 1.0.
        val u = raw.toInt() and 0xFFFF
        return u / 65535.0
    }

    /**
     * Wraps one JPEG as a keyframe tile at (0,0) covering the full frame. This shape is exactly
     * what Tdf2CanvasCompositor recognizes for its fallback JPEG.
     */
    fun packSingleJpegAsTdf2Keyframe(
        sequence: Long,
        monitorIndex: Int,
        width: Int,
        height: Int,
        capturedAtUnixMs: Long,
        qualityProfile: String,
        jpegBytes: ByteArray,
        cursorVisible: Boolean = false,
        cursorNormX: Double = 0.0,
        cursorNormY: Double = 0.0
    ): ByteArray {
        return packTdf2(
            isKeyframe = true,
            cursorVisible = cursorVisible,
            monitorIndex = monitorIndex,
            sequence = sequence,
            fullWidth = width,
            fullHeight = height,
            capturedAtUnixMs = capturedAtUnixMs,
            cursorNormX = cursorNormX,
            cursorNormY = cursorNormY,
            qualityProfile = qualityProfile,
            tiles = listOf(
                EncodedDirtyTile(
                    x = 0,
                    y = 0,
                    width = width,
                    height = height,
                    jpegBytes = jpegBytes
                )
            )
        )
    }
}

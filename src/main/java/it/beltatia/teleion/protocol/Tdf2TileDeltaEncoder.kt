/*
 * Turns successive ARGB frames into TDF2 packets that carry either one full-frame image or only
 * the tiles whose pixels changed. Each frame is split into a grid. Every tile is hashed and
 * compared with the hashes kept from the last emitted frame. The chosen regions go through a
 * caller-supplied compressor before Tdf2BinaryCodec.packTdf2 frames them. The previous size,
 * quality, hashes, keyframe counter and sequence number persist between calls, and all public
 * methods share the instance lock.
 */
package it.beltatia.teleion.protocol

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

/**
 * tileSize is only a starting tile edge: chooseTileSize raises anything below 64 to 64 and doubles
 * it until the grid fits in 256 tiles.
 */
class Tdf2TileDeltaEncoder(
    private val tileSize: Int = 256,
    private val keyframeInterval: Int = 60,
) {
    /**
     * Holds one hash per tile, in row-major order, from the last emitted frame; an empty array
     * forces the next encode to be a keyframe.
     */
    private var prevTileHashes: LongArray = LongArray(0)
    private var prevWidth = 0
    private var prevHeight = 0
    /**
     * Set to 1 when a full frame goes out, raised by each tile frame, and compared with
     * keyframeInterval.
     */
    private var framesSinceKeyframe = 0
    /**
     * Empty means no frame has been emitted yet, so the first quality profile never counts as a
     * change.
     */
    private var prevQuality: String = ""

    // Buffer riutilizzabili per evitare allocazioni di IntArray + ByteArrayOutputStream a ogni frame.
    private var reusablePixels = IntArray(0)
    /**
     * toByteArray copies the contents out, so this buffer can be reset and reused for the next
     * tile.
     */
    private val reusableBaos = ByteArrayOutputStream(64 * 1024)

    /**
     * Clears per-stream state so the next encode is a keyframe; sequenceCounter is left as is, so
     * sequence numbers keep rising across resets.
     */
    @Synchronized
    fun reset() {
        prevTileHashes = LongArray(0)
        prevWidth = 0
        prevHeight = 0
        framesSinceKeyframe = 0
        prevQuality = ""
    }

    /**
     * Claims a sequence number for a keyframe produced elsewhere and empties the hashes, so the
     * next frame encoded here is a full frame with a later number.
     */
    @Synchronized
    fun nextSequenceForExternalKeyframe(): Long {
        sequenceCounter += 1L
        framesSinceKeyframe = 0
        prevTileHashes = LongArray(0)
        return sequenceCounter
    }

    @Synchronized
    fun encodeBitmapFrame(
        bitmap: Bitmap,
        qualityProfile: String,
        forceKeyframe: Boolean = false,
        monitorIndex: Int = 0,
        cursorVisible: Boolean = false,
        cursorNormX: Double = 0.0,
        cursorNormY: Double = 0.0,
        capturedAtUnixMs: Long = System.currentTimeMillis(),
    ): EncodedOutboundTdf2Packet? {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0) return null
        val requiredSize = width * height
        // The buffer only grows, so it can be longer than width*height; encodeArgbPixels accepts
        // that because it reads pixels only through row offsets inside width*height.
        if (reusablePixels.size < requiredSize) reusablePixels = IntArray(requiredSize)
        bitmap.getPixels(reusablePixels, 0, width, 0, 0, width, height)
        val jpegQuality = jpegQualityForProfile(qualityProfile)
        return encodeArgbPixels(
            pixels = reusablePixels,
            width = width,
            height = height,
            qualityProfile = qualityProfile,
            forceKeyframe = forceKeyframe,
            monitorIndex = monitorIndex,
            cursorVisible = cursorVisible,
            cursorNormX = cursorNormX,
            cursorNormY = cursorNormY,
            capturedAtUnixMs = capturedAtUnixMs,
        ) { _, imgWidth, imgHeight, x, y, w, h ->
            reusableBaos.reset()
            // The compressor ignores the pixel array and crops from the bitmap itself; a
            // full-frame region compresses the bitmap directly with no copy.
            if (x == 0 && y == 0 && w == imgWidth && h == imgHeight) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, reusableBaos)
            } else {
                val crop = Bitmap.createBitmap(bitmap, x, y, w, h)
                try {
                    crop.compress(Bitmap.CompressFormat.JPEG, jpegQuality, reusableBaos)
                } finally {
                    // createBitmap may hand back the source bitmap itself, which must not be
                    // recycled here.
                    if (crop !== bitmap) crop.recycle()
                }
            }
            reusableBaos.toByteArray()
        }
    }

    @Synchronized
    fun encodeArgbPixels(
        pixels: IntArray,
        width: Int,
        height: Int,
        qualityProfile: String,
        forceKeyframe: Boolean = false,
        monitorIndex: Int = 0,
        cursorVisible: Boolean = false,
        cursorNormX: Double = 0.0,
        cursorNormY: Double = 0.0,
        capturedAtUnixMs: Long = System.currentTimeMillis(),
        tileCompressor: (pixels: IntArray, imgWidth: Int, imgHeight: Int, tileX: Int, tileY: Int, tileW: Int, tileH: Int) -> ByteArray,
    ): EncodedOutboundTdf2Packet? {
        // Null means nothing to send: bad size, too few pixels, no changed tiles, or an empty
        // compressed payload; in each case the stored state is left untouched.
        if (width <= 0 || height <= 0 || pixels.size < width * height) return null

        val effectiveTileSize = chooseTileSize(width, height)
        val tilesPerRow = (width + effectiveTileSize - 1) / effectiveTileSize
        val totalRows = (height + effectiveTileSize - 1) / effectiveTileSize
        val totalTiles = tilesPerRow * totalRows

        // A hash count that doesn't match the grid also catches a cleared hash array and a changed
        // tile size.
        val resolutionChanged = width != prevWidth || height != prevHeight || prevTileHashes.size != totalTiles
        val qualityChanged = prevQuality.isNotEmpty() && prevQuality != qualityProfile
        val shouldKeyframe = forceKeyframe
            || resolutionChanged
            || qualityChanged
            || prevTileHashes.isEmpty()
            || framesSinceKeyframe >= keyframeInterval

        val currentHashes = LongArray(totalTiles)
        val dirty = IntArray(totalTiles)
        var dirtyCount = 0
        var tileIndex = 0

        for (tileRow in 0 until totalRows) {
            val ty = tileRow * effectiveTileSize
            val th = minOf(effectiveTileSize, height - ty)
            for (tileCol in 0 until tilesPerRow) {
                val tx = tileCol * effectiveTileSize
                val tw = minOf(effectiveTileSize, width - tx)
                val hash = hashTilePixels(pixels, width, tx, ty, tw, th)
                currentHashes[tileIndex] = hash
                // On a keyframe every tile is marked dirty, though a single full frame then
                // replaces the tile list.
                if (shouldKeyframe || prevTileHashes[tileIndex] != hash) {
                    dirty[dirtyCount] = tileIndex
                    dirtyCount += 1
                }
                tileIndex += 1
            }
        }

        // An unchanged frame returns before framesSinceKeyframe advances, so idle frames don't
        // move toward the keyframe interval.
        if (!shouldKeyframe && dirtyCount == 0) return null
        // Above 70% dirty, one full image is sent instead. With 100 tiles, 71 dirty gives 710 >
        // 700, so a full frame goes out, while 70 dirty gives 700 and stays tiled. Grids of one or
        // two tiles stay tiled unless a keyframe is due.
        val emitFullFrame = shouldKeyframe || (totalTiles > 2 && dirtyCount * 10 > totalTiles * 7)

        val outbound = ArrayList<EncodedDirtyTile>(if (emitFullFrame) 1 else dirtyCount)
        if (emitFullFrame) {
            val fullPayload = tileCompressor(pixels, width, height, 0, 0, width, height)
            if (fullPayload.isEmpty()) return null
            outbound.add(EncodedDirtyTile(0, 0, width, height, fullPayload))
            // A full frame sent because of the dirty ratio also restarts the interval and is
            // flagged as a keyframe in the packet.
            framesSinceKeyframe = 1
        } else {
            for (i in 0 until dirtyCount) {
                val idx = dirty[i]
                // Tile indices are row-major, so row and column come back from division and
                // remainder by tilesPerRow.
                val tileRow = idx / tilesPerRow
                val tileCol = idx % tilesPerRow
                val tx = tileCol * effectiveTileSize
                val ty = tileRow * effectiveTileSize
                val tw = minOf(effectiveTileSize, width - tx)
                val th = minOf(effectiveTileSize, height - ty)
                val payload = tileCompressor(pixels, width, height, tx, ty, tw, th)
                if (payload.isEmpty()) return null
                outbound.add(EncodedDirtyTile(tx, ty, tw, th, payload))
            }
            framesSinceKeyframe += 1
        }

        // State is committed only after every payload succeeded, so after a failed compress the
        // next call still compares against the older frame.
        prevWidth = width
        prevHeight = height
        prevQuality = qualityProfile
        prevTileHashes = currentHashes
        sequenceCounter += 1L

        val packet = Tdf2BinaryCodec.packTdf2(
            isKeyframe = emitFullFrame,
            cursorVisible = cursorVisible,
            monitorIndex = monitorIndex,
            sequence = sequenceCounter,
            fullWidth = width,
            fullHeight = height,
            capturedAtUnixMs = capturedAtUnixMs,
            cursorNormX = cursorNormX,
            cursorNormY = cursorNormY,
            qualityProfile = qualityProfile,
            tiles = outbound,
        )

        return EncodedOutboundTdf2Packet(
            sequence = sequenceCounter,
            isKeyframe = emitFullFrame,
            dirtyTileCount = outbound.size,
            width = width,
            height = height,
            capturedAtUnixMs = capturedAtUnixMs,
            tdf2Bytes = packet,
        )
    }

    /**
     * Doubles the tile edge until the grid has at most 256 tiles. For 3840x2160 starting from 64,
     * 60x34=2040 and 30x17=510 tiles are too many, while 256 gives 15x9=135.
     */
    private fun chooseTileSize(width: Int, height: Int): Int {
        val base = tileSize.coerceAtLeast(64)
        var candidate = base
        while (true) {
            val cols = (width + candidate - 1) / candidate
            val rows = (height + candidate - 1) / candidate
            if (cols * rows <= 256) return candidate
            candidate *= 2
        }
    }

    /**
     * Walks the tile row by row, folding each pixel as an unsigned 32-bit value into a 64-bit hash
     * by xor then multiply. Identical pixels give identical hashes, and a collision would leave a
     * changed tile unsent.
     */
    private fun hashTilePixels(pixels: IntArray, width: Int, tx: Int, ty: Int, tw: Int, th: Int): Long {
        var hash = -0x340d631b7bdddcdbL
        val prime = 0x100000001b3L
        for (y in ty until (ty + th)) {
            val rowBase = y * width + tx
            for (x in rowBase until (rowBase + tw)) {
                val pixel = pixels[x].toLong() and 0xffffffffL
                hash = hash xor pixel
                hash *= prime
            }
        }
        return hash
    }

    /**
     * Shared by encodeArgbPixels and nextSequenceForExternalKeyframe and incremented before each
     * use, so the first packet carries 1.
     */
    private var sequenceCounter: Long = 0L

    companion object {
        /**
         * Unknown profile names, including an empty one, map to 70.
         */
        fun jpegQualityForProfile(profile: String): Int = when (profile) {
            "ultra" -> 82
            "best" -> 86
            "fast" -> 56
            else -> 70
        }
    }
}

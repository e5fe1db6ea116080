/*
 * Keeps one ARGB_8888 bitmap sized to the latest frame and decodes each tile's JPEG onto it at the
 * tile's position, so later partial frames update earlier content. Both public methods are
 * synchronized on the instance, so composing and releasing never interleave. release() zeroes the
 * stored size, so the next frame allocates a new bitmap.
 */
package it.beltatia.teleion.protocol

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas

/**
 * Draws TDF2 tiles onto a persistent backing bitmap and returns a snapshot copy of it.
 */
class Tdf2CanvasCompositor {
    private var backingBitmap: Bitmap? = null
    private var backingCanvas: Canvas? = null
    private var backingW = 0
    private var backingH = 0

    /**
     * fallbackJpegBytes holds the only tile when it covers the whole frame; after a failure it may
     * instead hold the first tile.
     */
    data class CompositedFrame(
        val snapshotBitmap: Bitmap?,
        val fallbackJpegBytes: ByteArray?
    )

    @Synchronized
    fun applyTdf2Frame(frame: UnpackedTdf2Frame): CompositedFrame {
        val fallbackJpeg = if (frame.tiles.size == 1 &&
            frame.tiles[0].x == 0 &&
            frame.tiles[0].y == 0 &&
            frame.tiles[0].width == frame.fullWidth &&
            frame.tiles[0].height == frame.fullHeight
        ) {
            frame.tiles[0].jpegBytes
        } else {
            null
        }
        return try {
            // A size change discards everything composited so far; the new bitmap starts blank
            // under this frame's tiles.
            if (backingBitmap == null || backingW != frame.fullWidth || backingH != frame.fullHeight) {
                backingBitmap?.recycle()
                backingBitmap = null
                backingBitmap = Bitmap.createBitmap(frame.fullWidth, frame.fullHeight, Bitmap.Config.ARGB_8888)
                backingCanvas = Canvas(backingBitmap!!)
                backingW = frame.fullWidth
                backingH = frame.fullHeight
            }
            val canvas = backingCanvas ?: return CompositedFrame(null, fallbackJpeg)
            for (tile in frame.tiles) {
                val tileBmp = BitmapFactory.decodeByteArray(tile.jpegBytes, 0, tile.jpegBytes.size)
                    ?: continue
                canvas.drawBitmap(tileBmp, tile.x.toFloat(), tile.y.toFloat(), null)
                tileBmp.recycle()
            }
            // Callers receive an immutable copy, so later tiles drawn onto the backing bitmap
            // never change a snapshot already returned.
            val snapshot = backingBitmap?.copy(Bitmap.Config.ARGB_8888, false)
            CompositedFrame(snapshotBitmap = snapshot, fallbackJpegBytes = fallbackJpeg)
        } catch (_: Throwable) {
            // Any failure, including bitmap allocation, yields no snapshot; the fallback becomes
            // the full-frame JPEG or else the first tile's bytes.
            CompositedFrame(snapshotBitmap = null, fallbackJpegBytes = fallbackJpeg ?: frame.tiles.firstOrNull()?.jpegBytes)
        }
    }

    @Synchronized
    fun release() {
        try {
            backingBitmap?.recycle()
        } catch (_: Throwable) {
        }
        backingBitmap = null
        backingCanvas = null
        backingW = 0
        backingH = 0
    }
}

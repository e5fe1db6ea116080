/*
 * Maps between a container on screen and a remote frame drawn letterboxed inside it.
 * computeLetterboxStageBounds fits the frame's aspect ratio into the container. Its StageBounds
 * feed applyZoomPanStep, which folds each gesture into a clamped ZoomPanState, and
 * screenToNormalized, which inverts the same zoom and pan to turn a touch into 0..1 frame
 * coordinates. Pan is measured from the container centre in both, so screenToNormalized needs the
 * bounds, zoom and pan used for drawing. computeLiveImeDiff is separate and diffs edited text
 * against a sentinel.
 */
package it.beltatia.teleion.ui

internal object RemoteStageCoordinateMapper {

    /**
     * Rectangle in container pixels that the frame occupies; all zeros means there is no stage to
     * map onto.
     */
    data class StageBounds(
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float,
    )

    /**
     * panX and panY are pixel offsets of the stage centre from the container centre.
     */
    data class ZoomPanState(
        val zoom: Float,
        val panX: Float,
        val panY: Float,
    )

    const val MIN_ZOOM = 1f
    const val MAX_ZOOM = 4f
    const val LIVE_IME_SENTINEL = "  "

    fun computeLetterboxStageBounds(
        containerWidth: Float,
        containerHeight: Float,
        frameWidth: Int,
        frameHeight: Int,
    ): StageBounds {
        // Zero bounds make applyZoomPanStep reset and screenToNormalized return null.
        if (containerWidth <= 0f || containerHeight <= 0f) {
            return StageBounds(0f, 0f, 0f, 0f)
        }

        // Non-positive frame sizes fall back to 1920x1080, a 16:9 ratio.
        val safeW = if (frameWidth > 0) frameWidth else 1920
        val safeH = if (frameHeight > 0) frameHeight else 1080
        val frameRatio = safeW.toFloat() / safeH.toFloat()
        val containerRatio = containerWidth / containerHeight

        // A container wider than the frame gets side bars: a 2000x1000 container with a 1920x1080
        // frame gives width about 1777.8 and left about 111.1; otherwise the bars go above and
        // below.
        return if (containerRatio > frameRatio) {
            val visibleW = containerHeight * frameRatio
            StageBounds(
                left = (containerWidth - visibleW) * 0.5f,
                top = 0f,
                width = visibleW,
                height = containerHeight,
            )
        } else {
            val visibleH = containerWidth / frameRatio
            StageBounds(
                left = 0f,
                top = (containerHeight - visibleH) * 0.5f,
                width = containerWidth,
                height = visibleH,
            )
        }
    }

    fun applyZoomPanStep(
        containerWidth: Float,
        containerHeight: Float,
        stageBounds: StageBounds,
        currentZoom: Float,
        currentPanX: Float,
        currentPanY: Float,
        gestureZoomFactor: Float,
        gesturePanDx: Float,
        gesturePanDy: Float,
        centroidX: Float,
        centroidY: Float,
    ): ZoomPanState {
        // Clamping first means actualFactor below covers only the part of the gesture that is
        // applied: current 2 with factor 3 clamps to 4, so actualFactor is 2.
        val targetZoom = (currentZoom * gestureZoomFactor).coerceIn(MIN_ZOOM, MAX_ZOOM)
        // Zoom levels barely above 1 snap back to the unzoomed, centered state
        if (targetZoom <= MIN_ZOOM + 0.005f || stageBounds.width <= 0f || stageBounds.height <= 0f) {
            return ZoomPanState(MIN_ZOOM, 0f, 0f)
        }

        val actualFactor = targetZoom / currentZoom.coerceAtLeast(MIN_ZOOM)
        // Centroid relative to the container centre, the origin that pan offsets use.
        val localX = centroidX - containerWidth * 0.5f
        val localY = centroidY - containerHeight * 0.5f
        // Keep the point under the gesture centroid fixed while scaling, then apply the pan delta
        var nextPanX = localX - (localX - currentPanX) * actualFactor + gesturePanDx
        var nextPanY = localY - (localY - currentPanY) * actualFactor + gesturePanDy
        // The limit is half the extra size the zoomed stage gains, so its edges never pull inside
        // the stage bounds: a 1000-wide stage at zoom 2 allows panX in -500..500.
        val maxX = stageBounds.width * (targetZoom - 1f) * 0.5f
        val maxY = stageBounds.height * (targetZoom - 1f) * 0.5f
        nextPanX = nextPanX.coerceIn(-maxX, maxX)
        nextPanY = nextPanY.coerceIn(-maxY, maxY)
        return ZoomPanState(targetZoom, nextPanX, nextPanY)
    }

    fun screenToNormalized(
        touchX: Float,
        touchY: Float,
        containerWidth: Float,
        containerHeight: Float,
        stageBounds: StageBounds,
        zoom: Float,
        panX: Float,
        panY: Float,
        clampToStage: Boolean = false,
    ): Pair<Double, Double>? {
        if (stageBounds.width <= 0f || stageBounds.height <= 0f) {
            return null
        }
        val safeZoom = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        val centerX = containerWidth * 0.5f
        val centerY = containerHeight * 0.5f
        // Inverts the drawing transform: remove centre and pan, divide by the zoomed stage size,
        // then shift so the stage centre is 0.5; a touch at the centre of a 2000-wide container
        // with zero pan gives nx 0.5.
        val nx = ((touchX - centerX - panX) / (stageBounds.width * safeZoom)) + 0.5f
        val ny = ((touchY - centerY - panY) / (stageBounds.height * safeZoom)) + 0.5f
        // Touches slightly outside the stage are still accepted and clamped to its edge
        if (!clampToStage && (
                nx < -0.015f ||
                    nx > 1.015f ||
                    ny < -0.015f ||
                    ny > 1.015f
                )
        ) {
            // With clampToStage true nothing is rejected; otherwise more than 0.015 outside 0..1
            // on either axis gives null.
            return null
        }
        return nx.coerceIn(0f, 1f).toDouble() to ny.coerceIn(0f, 1f).toDouble()
    }

    /**
     * Returns how many trailing sentinel characters to delete and the text to insert after the
     * shared prefix: sentinel "ab" with "ax" gives (1, "x"), with "abc" gives (0, "c").
     */
    fun computeLiveImeDiff(
        sentinel: String = LIVE_IME_SENTINEL,
        updatedText: String,
    ): Pair<Int, String> {
        var commonPrefix = 0
        while (commonPrefix < sentinel.length &&
            commonPrefix < updatedText.length &&
            sentinel[commonPrefix] == updatedText[commonPrefix]
        ) {
            commonPrefix += 1
        }
        return (sentinel.length - commonPrefix) to updatedText.substring(commonPrefix)
    }
}

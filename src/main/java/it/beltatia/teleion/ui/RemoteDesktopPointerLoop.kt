/*
 * Turns one touch gesture on the remote desktop stage into engine commands, from the first finger
 * down until every finger has lifted. Each pass of the loop re-reads the touch mode, container
 * size and frame size, recomputes the letterbox bounds and then waits for the next pointer event.
 * A single finger produces clicks, long-press right clicks, drags, laser points or pen strokes.
 * Two or more fingers switch the gesture to zoom and pan, which are written back into the shared
 * zoom and panOffset states. The local flags dragging, multiTouch and tapSent decide what is sent
 * when the fingers lift, and the function returns at that point.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize
import it.beltatia.teleion.protocol.AnnotationPointModel
import it.beltatia.teleion.protocol.TeleionClientEngine

/**
 * The State parameters are read on every event, so changes the caller makes during a gesture apply
 * straight away; activeDragPoints, laserPoint, zoom and panOffset are written here as outputs.
 */
internal suspend fun AwaitPointerEventScope.remoteDesktopPointerLoop(
    engine: TeleionClientEngine,
    activeDragPoints: SnapshotStateList<AnnotationPointModel>,
    liveStageMode: State<TouchStageMode>,
    containerSize: State<IntSize>,
    liveFrameW: State<Int>,
    liveFrameH: State<Int>,
    zoom: MutableFloatState,
    panOffset: MutableState<Offset>,
    liveOnResetRightClick: State<() -> Unit>,
    laserPoint: MutableState<AnnotationPointModel?>,
    liveOnAddStroke: State<(List<AnnotationPointModel>) -> Unit>,
) {
    val down = awaitFirstDown()

    val downPosition = down.position
    // Holds the last single-finger position and is used for the long-press click and the release
    // action; it is not updated once multi-touch starts.
    var position = down.position

    var dragging = false
    var multiTouch = false
    // Set once a long-press right click has been sent, so that later single-finger moves and the
    // release click are skipped.
    var tapSent = false
    // Stores the button used at drag start (0 or 2, matching the values passed to
    // sendPointerClick), so the release uses the same button even if the mode changes mid-drag.
    var downMouseButtonIndex = 0

    val startMs = System.currentTimeMillis()
    val touchSlop = viewConfiguration.touchSlop

    // ── Soglia di long-press adattiva al device ────────────────────────────
    // Se il dito resta fermo oltre questa soglia, viene inviato un click destro.
    val longPressMs = viewConfiguration.longPressTimeoutMillis.coerceIn(360, 600)

    while (true) {
        val currentMode = liveStageMode.value

        val containerW = containerSize.value.width.toFloat()
        val containerH = containerSize.value.height.toFloat()

        // Recomputed on every event because the container or remote frame size can change while a
        // finger is down.
        val stageBounds = RemoteStageCoordinateMapper.computeLetterboxStageBounds(containerW, containerH, liveFrameW.value, liveFrameH.value)

        // A null result means no engine call is made; taps and drag starts pass clampToStage
        // false, while moves and drag releases pass true.
        fun toNormalized(off: Offset, clampToStage: Boolean = false) =
            RemoteStageCoordinateMapper.screenToNormalized(off.x, off.y, containerW, containerH, stageBounds, zoom.floatValue, panOffset.value.x, panOffset.value.y, clampToStage)

        // The long-press timer applies only to a single finger in the mouse modes, before any drag
        // or earlier long press.
        val isTapCandidate = !multiTouch && !dragging && !tapSent &&
                (currentMode == TouchStageMode.MOUSE || currentMode == TouchStageMode.RIGHT_CLICK)
        val elapsed = System.currentTimeMillis() - startMs

        val ev = if (isTapCandidate && elapsed < longPressMs) {
            // Only the remaining part of the threshold is waited; for example, with longPressMs
            // 500 and 120 ms already elapsed, the wait is 380 ms, and a timeout with no event
            // sends a right click at the last position.
            val budget = longPressMs - elapsed
            val r = withTimeoutOrNull(budget) { awaitPointerEvent() }
            if (r == null) {
                // ── Long-press confermato: click destro ────────────────────────
                toNormalized(position, clampToStage = false)?.let { (nx, ny) ->
                    engine.sendPointerClick(nx, ny, 2)
                }
                tapSent = true
                // Continua a ricevere eventi (l'utente può ancora sollevare il dito).
                continue
            }
            r
        } else {
            awaitPointerEvent()
        }

        // An empty list means every finger is up, which ends the gesture.
        val pressedChanges = ev.changes.filter { it.pressed }

        // ── Fine ciclo di tracking ───────────────────────────────────────────
        if (pressedChanges.isEmpty()) {
            // Gestures that became multi-touch or already sent a long-press click end without any
            // further command.
            if (!multiTouch && !tapSent) {
                when (currentMode) {

                    TouchStageMode.MOUSE, TouchStageMode.RIGHT_CLICK -> {
                        // A drag is finished with a button-up at the clamped final position, using
                        // the button that was pressed at the start.
                        if (dragging) {
                            toNormalized(position, clampToStage = true)?.let { (nx, ny) ->
                                engine.sendPointerDownUp(nx, ny, downMouseButtonIndex, isDown = false)
                            }
                        } else {
                            toNormalized(position, clampToStage = false)?.let { (nx, ny) ->
                                val btn = if (currentMode == TouchStageMode.RIGHT_CLICK) 2 else 0
                                engine.sendPointerClick(nx, ny, btn)
                                // After a tap in right-click mode, the caller's reset callback
                                // runs; this happens only inside the let, so only when the
                                // position mapped to a point.
                                if (currentMode == TouchStageMode.RIGHT_CLICK) liveOnResetRightClick.value.invoke()
                            }
                        }
                    }

                    TouchStageMode.LASER -> laserPoint.value = null

                    TouchStageMode.PEN -> {
                        // A stroke needs at least two points; shorter strokes are dropped, but the
                        // list is cleared in both cases.
                        if (activeDragPoints.size >= 2) {
                            val pts = activeDragPoints.toList()
                            liveOnAddStroke.value.invoke(pts)
                            engine.sendAnnotationStroke(pts)
                        }
                        activeDragPoints.clear()
                    }
                }
            }
            return
        }

        // ── Multi-tocco: zoom e pan simultanei ──────────────────────────────
        if (pressedChanges.size >= 2) {
            // The first multi-touch event ends any drag, laser or pen stroke. multiTouch is never
            // reset, so if fingers lift down to one, the single-finger branch below is skipped for
            // the rest of the gesture.
            if (!multiTouch) {
                // Rilascia qualsiasi operazione singolo-tocco in corso prima di zoomare.
                if (dragging && (currentMode == TouchStageMode.MOUSE || currentMode == TouchStageMode.RIGHT_CLICK)) {
                    toNormalized(position, clampToStage = true)?.let { (nx, ny) ->
                        engine.sendPointerDownUp(nx, ny, downMouseButtonIndex, isDown = false)
                    }
                    dragging = false
                }
                laserPoint.value = null
                activeDragPoints.clear()
                multiTouch = true
            }

            val zoomChange  = ev.calculateZoom()
            val panChange   = ev.calculatePan()
            val focalPoint  = ev.calculateCentroid(useCurrent = true)

            // Skips the state writes when the event carries no zoom or pan change.
            if (zoomChange != 1f || panChange != Offset.Zero) {
                val nextState = RemoteStageCoordinateMapper.applyZoomPanStep(containerW, containerH, stageBounds, zoom.floatValue, panOffset.value.x, panOffset.value.y, zoomChange, panChange.x, panChange.y, focalPoint.x, focalPoint.y)
                zoom.floatValue = nextState.zoom
                panOffset.value = Offset(nextState.panX, nextState.panY)
            }

            // Consuma le modifiche di posizione.
            ev.changes.forEach { if (it.positionChanged()) it.consume() }
            continue
        }

        // ── Tocco singolo: delega al tool corrente ───────────────────────────
        if (multiTouch || tapSent) continue

        val change = pressedChanges.first()
        position = change.position
        // Distance is measured from the original down point, not from the previous event.
        val dist = (position - downPosition).getDistance()

        when (currentMode) {

            TouchStageMode.MOUSE, TouchStageMode.RIGHT_CLICK -> {
                // Crossing the touch slop starts a drag: the button goes down at the down
                // position, then moves to the current one. For example, with a slop of 8 px, a 10
                // px move sends a down event followed by a move.
                if (!dragging && dist > touchSlop) {
                    toNormalized(downPosition, clampToStage = false)?.let { (nx, ny) ->
                        downMouseButtonIndex = if (currentMode == TouchStageMode.RIGHT_CLICK) 2 else 0
                        engine.sendPointerDownUp(nx, ny, downMouseButtonIndex, isDown = true)
                        toNormalized(position, clampToStage = true)?.let { (mx, my) ->
                            engine.sendPointerMove(mx, my)
                        }
                        change.consume()
                        dragging = true
                    }
                } else if (dragging && change.positionChanged()) {
                    toNormalized(position, clampToStage = true)?.let { (nx, ny) -> engine.sendPointerMove(nx, ny) }
                    change.consume()
                }
            }

            TouchStageMode.LASER -> {
                // The laser point is re-sent on every pressed event, even when the finger has not
                // moved.
                toNormalized(position, clampToStage = true)?.let { (nx, ny) ->
                    val pt = AnnotationPointModel(nx, ny)
                    laserPoint.value = pt
                    engine.sendAnnotationLaser(pt.x, pt.y)
                    change.consume()
                }
            }

            TouchStageMode.PEN -> {
                // The first pen event starts the stroke at the down position. If that position
                // maps to null, the list stays empty and the check below stops any points being
                // added.
                if (!dragging) {
                    activeDragPoints.clear()
                    toNormalized(downPosition, clampToStage = false)?.let { (nx, ny) ->
                        activeDragPoints.add(AnnotationPointModel(nx, ny))
                    }
                    dragging = true
                }
                if (change.positionChanged() && activeDragPoints.isNotEmpty()) {
                    toNormalized(position, clampToStage = true)?.let { (nx, ny) ->
                        activeDragPoints.add(AnnotationPointModel(nx, ny))
                    }
                    change.consume()
                }
            }
        }
    }
}

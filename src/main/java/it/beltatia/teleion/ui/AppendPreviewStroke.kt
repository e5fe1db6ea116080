package it.beltatia.teleion.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import it.beltatia.teleion.protocol.AnnotationPointModel

/**
 * Appends a finished stroke to the local preview strokes.
 */
internal fun appendPreviewStroke(stroke: SnapshotStateList<List<AnnotationPointModel>>, localPrev: List<AnnotationPointModel>): Unit =
    run { stroke.add(localPrev) }

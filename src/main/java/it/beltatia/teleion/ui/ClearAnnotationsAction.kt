/*
 * Returns a callback that erases annotation strokes both in the local preview list and, through
 * the engine, for the session.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import it.beltatia.teleion.protocol.AnnotationPointModel
import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun ClearAnnotationsAction(
    localPreviewStrokes: SnapshotStateList<List<AnnotationPointModel>>,
    engine: TeleionClientEngine,
): () -> Unit {
    return {
        // The local list is emptied before the engine call, so the preview no longer draws old
        // strokes.
        localPreviewStrokes.clear()
        engine.clearAnnotations()
    }
}

/*
 * Immutable holder for one unpacked Tdf2 frame's header fields, cursor data and its encoded dirty
 * tiles.
 */
package it.beltatia.teleion.protocol

data class UnpackedTdf2Frame(
    val isKeyframe: Boolean,
    val cursorVisible: Boolean,
    val monitorIndex: Int,
    val sequence: Long,
    val fullWidth: Int,
    val fullHeight: Int,
    val capturedAtUnixMs: Long,
    val cursorNormX: Double,
    val cursorNormY: Double,
    val qualityProfile: String,
    val tiles: List<EncodedDirtyTile>
)

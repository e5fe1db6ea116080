/*
 * Holds one immutable snapshot of an active remote session: peer identity, permissions, monitors,
 * stream statistics, cursor, latest frame, chat and remote directory state.
 */
package it.beltatia.teleion.protocol

import android.graphics.Bitmap

/**
 * The startedAtUnixMs default reads the clock each time a new instance is built, but copy() keeps
 * the original value unless it is passed. The generated equals compares latestJpegBytes by array
 * reference, not by content.
 */
data class ActiveSessionState(
    val sessionId: String,
    val role: String,
    val peerId: String,
    val peerFormattedId: String,
    val peerAlias: String,
    val peerDisplayName: String,
    val peerFingerprint: String,
    val mode: String,
    val permissions: SessionPermissionsModel,
    val monitors: List<MonitorInfo>,
    val selectedMonitor: Int = 0,
    val qualityProfile: String = "balanced",
    val transportMode: String = "Cloud Relay",
    val wasUnattended: Boolean = false,
    val startedAtUnixMs: Long = System.currentTimeMillis(),
    val audioEnabled: Boolean = true,
    val privacyShieldActive: Boolean = false,
    val fps: Double = 0.0,
    val latencyMs: Int = 1,
    val frameWidth: Int = 0,
    val frameHeight: Int = 0,
    val frameSequence: Long = 0,
    val cursorVisible: Boolean = false,
    val cursorX: Float = 0.5f,
    val cursorY: Float = 0.5f,
    val latestFrameBitmap: Bitmap? = null,
    val latestJpegBytes: ByteArray? = null,
    val chatMessages: List<ChatItem> = emptyList(),
    val remoteDirectory: RemoteDirectoryState = RemoteDirectoryState(),
    val lastTransferNotice: String? = null,
)

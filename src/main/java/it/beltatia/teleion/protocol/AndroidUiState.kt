/*
 * Holds one snapshot of the Android client's UI state: own identity, relay link, saved desks and
 * contacts, audit entries, team vault status, outgoing and incoming session requests, active
 * sessions, update status and one-off messages. Every field has a default, so the no-argument
 * constructor yields a starting state.
 */
package it.beltatia.teleion.protocol

import it.beltatia.teleion.update.AndroidUpdateSnapshot

/**
 * Nullable fields use null for nothing pending or active. As a data class it compares states field
 * by field, and copy() derives a changed state without altering this one.
 */
data class AndroidUiState(
    val ownId: String = "",
    val ownFormattedId: String = "",
    val ownAlias: String = "",
    val ownDisplayName: String = "",
    val ownFingerprint: String = "",
    val relayUrl: String = OFFICIAL_CLOUD_RELAY_URL,
    val relayConnected: Boolean = false,
    val statusText: String = "Connessione alla rete Teleion…",
    val defaultQuality: String = "balanced",
    val unattendedEnabled: Boolean = false,
    val favorites: Set<String> = emptySet(),
    val recents: List<SavedDeskEntry> = emptyList(),
    val contacts: List<SavedDeskEntry> = emptyList(),
    val auditEntries: List<AndroidSessionAuditEntry> = emptyList(),
    val teamVault: AndroidTeamVaultStatus = AndroidTeamVaultStatus(),
    val savedPasswordTargets: Set<String> = emptySet(),
    val peerOnlineMap: Map<String, Boolean> = emptyMap(),
    val outgoingPendingTarget: String? = null,
    val outgoingRawTarget: String? = null,
    val outgoingRequestedMode: String = "desktop",
    val outgoingPendingRequestId: String? = null,
    val outgoingUsedSavedPassword: Boolean = false,
    val outgoingAuthFailed: Boolean = false,
    val outgoingError: String? = null,
    val incomingRequest: IncomingConsentItem? = null,
    val activeViewerSession: ActiveSessionState? = null,
    val activeHostSession: ActiveSessionState? = null,
    val updateStatus: AndroidUpdateSnapshot = AndroidUpdateSnapshot(),
    val pendingInstallApkPath: String? = null,
    val latestRemoteClipboard: String? = null,
    val toastMessage: String? = null
)

package it.beltatia.teleion.protocol

/** Events/requests pending operator consent. */
data class IncomingConsentItem(
    val requestId: String,
    val viewerId: String,
    val viewerFormattedId: String,
    val viewerAlias: String,
    val viewerDisplayName: String,
    val viewerFingerprint: String,
    val viewerPublicKeySpki: String,
    val viewerEcdhSpki: String,
    val requestedMode: String,
    val proposedPermissions: SessionPermissionsModel = SessionPermissionsModel(),
    val messages: List<ChatItem> = emptyList()
)

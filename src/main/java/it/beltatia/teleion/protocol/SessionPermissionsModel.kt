package it.beltatia.teleion.protocol

import org.json.JSONObject

/**
 * Permessi di una sessione remota.
 * Ogni campo abilita/disabilita un gruppo di funzionalità.
 */
data class SessionPermissionsModel(
    /** Input (mouse, tastiera, tocco). Default: consentito. */
    val allowInput: Boolean = true,

    /** Appunti. Default: consentito. */
    val allowClipboard: Boolean = true,

    /** Trasferimento file. Default: consentito. */
    val allowFileTransfer: Boolean = true,

    /** Chat testuale. Default: consentito. */
    val allowChat: Boolean = true,

    /** Tunnel TCP. Default: NEGATO. */
    val allowTcpTunnel: Boolean = false,

    /** Audio. Default: consentito. */
    val allowAudio: Boolean = true,

    /** Annotazioni sullo schermo. Default: consentito. */
    val allowAnnotations: Boolean = true,

    /** Schermo privacy. Default: consentito. */
    val allowPrivacyScreen: Boolean = true
) {
    /**
     * Key names must stay identical to those read in fromJson, otherwise a round trip silently
     * resets that permission to its default.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("allowInput",          allowInput)
        .put("allowClipboard",      allowClipboard)
        .put("allowFileTransfer",   allowFileTransfer)
        .put("allowChat",           allowChat)
        .put("allowTcpTunnel",      allowTcpTunnel)
        .put("allowAudio",          allowAudio)
        .put("allowAnnotations",    allowAnnotations)
        .put("allowPrivacyScreen",  allowPrivacyScreen)

    companion object {
        fun fromJson(obj: JSONObject?): SessionPermissionsModel {
            // A null object yields all defaults, which still deny the TCP tunnel.
            if (obj == null) return SessionPermissionsModel() // default
            // Each fallback here must match the constructor default, or a missing key would grant
            // different rights than a fresh model. A key that is absent or not a boolean falls
            // back to its default, so the TCP tunnel stays denied unless explicitly true.
            return SessionPermissionsModel(
                allowInput         = obj.optBoolean("allowInput",         true),
                allowClipboard     = obj.optBoolean("allowClipboard",     true),
                allowFileTransfer  = obj.optBoolean("allowFileTransfer",  true),
                allowChat          = obj.optBoolean("allowChat",          true),
                allowTcpTunnel     = obj.optBoolean("allowTcpTunnel",     false),
                allowAudio         = obj.optBoolean("allowAudio",         true),
                allowAnnotations   = obj.optBoolean("allowAnnotations",   true),
                allowPrivacyScreen = obj.optBoolean("allowPrivacyScreen", true),
            )
        }
    }
}

/*
 * Stores the team vault settings and sync state, and converts them to and from JSON with defaults
 * for any missing key.
 */
package it.beltatia.teleion.protocol

import org.json.JSONObject

data class AndroidTeamVaultStatus(
    val enabled: Boolean = false,
    val vaultName: String = "Team JIT",
    val shareSavedPasswords: Boolean = true,
    val vaultId: String = "",
    val lastRevision: Long = 0L,
    val lastSyncedUnixMs: Long = 0L,
    val lastSyncError: String? = null
) {
    /**
     * A null lastSyncError is written as JSONObject.NULL, so the key is still present in the
     * output.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("vaultName", vaultName)
        .put("shareSavedPasswords", shareSavedPasswords)
        .put("vaultId", vaultId)
        .put("lastRevision", lastRevision)
        .put("lastSyncedUnixMs", lastSyncedUnixMs)
        .put("lastSyncError", lastSyncError ?: JSONObject.NULL)

    companion object {
        fun fromJson(o: JSONObject?): AndroidTeamVaultStatus {
            // A missing object yields a status with every default, so it is disabled and named
            // "Team JIT".
            if (o == null) return AndroidTeamVaultStatus()
            // A blank vaultName falls back to "Team JIT". An explicit JSON null or a blank string
            // for lastSyncError both read back as null.
            return AndroidTeamVaultStatus(
                enabled = o.optBoolean("enabled", false),
                vaultName = o.optString("vaultName", "Team JIT").ifBlank { "Team JIT" },
                shareSavedPasswords = o.optBoolean("shareSavedPasswords", true),
                vaultId = o.optString("vaultId", ""),
                lastRevision = o.optLong("lastRevision", 0L),
                lastSyncedUnixMs = o.optLong("lastSyncedUnixMs", 0L),
                lastSyncError = if (o.isNull("lastSyncError")) null else o.optString("lastSyncError", "").ifBlank { null }
            )
        }
    }
}

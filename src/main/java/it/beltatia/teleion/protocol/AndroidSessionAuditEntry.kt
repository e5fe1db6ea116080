/*
 * Holds one finished remote session record and converts it to and from JSON. toJson writes the
 * start and end times as strings via formatIsoUtc, and fromJson reads them back via parseIsoUtcMs.
 * Every key that is missing on read gets a default, and several defaults are derived from fields
 * parsed earlier. A blank folder becomes "Generale" in both directions.
 */
package it.beltatia.teleion.protocol

import it.beltatia.teleion.crypto.TeleionDeviceIdentity
import java.util.UUID
import org.json.JSONObject

/**
 * updatedAtUnixMs defaults to endedAtUnixMs, so an entry built without it reports its end time as
 * its last update.
 */
data class AndroidSessionAuditEntry(
    val auditId: String,
    val startedAtUnixMs: Long,
    val endedAtUnixMs: Long,
    val durationSeconds: Int,
    val direction: String,
    val remoteId: String,
    val remoteFormattedId: String,
    val remoteAlias: String,
    val remoteDisplayName: String,
    val folder: String,
    val operatorName: String,
    val operatorDeviceId: String,
    val wasUnattended: Boolean,
    val notes: String = "",
    val updatedAtUnixMs: Long = endedAtUnixMs
) {
    /**
     * updatedAtUnixMs stays raw milliseconds while start and end become strings, so fromJson reads
     * it with optLong rather than parsing it.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("auditId", auditId)
        .put("startedAtUtc", formatIsoUtc(startedAtUnixMs))
        .put("endedAtUtc", formatIsoUtc(endedAtUnixMs))
        .put("durationSeconds", durationSeconds)
        .put("direction", direction)
        .put("remoteId", remoteId)
        .put("remoteFormattedId", remoteFormattedId)
        .put("remoteAlias", remoteAlias)
        .put("remoteDisplayName", remoteDisplayName)
        .put("folder", folder.ifBlank { "Generale" })
        .put("operatorName", operatorName)
        .put("operatorDeviceId", operatorDeviceId)
        .put("wasUnattended", wasUnattended)
        .put("notes", notes)
        .put("updatedAtUnixMs", updatedAtUnixMs)

    companion object {
        fun fromJson(o: JSONObject): AndroidSessionAuditEntry {
            val started = parseIsoUtcMs(o.optString("startedAtUtc", ""))
            // The end time is parsed after the start time because started is passed in as the
            // second argument.
            val ended = parseIsoUtcMs(o.optString("endedAtUtc", ""), started)
            // remoteId is read before the constructor call because the formatted id falls back to
            // TeleionDeviceIdentity.formatId(remoteId) and the display name falls back to
            // remoteId.
            val remoteId = o.optString("remoteId", "")
            // A missing auditId gets "aud_" plus the first 8 characters of a random UUID, so
            // reading the same id-less JSON twice gives two different ids. A missing
            // durationSeconds is the whole-second gap clamped to at least 1: a 400 ms session
            // gives 0, which becomes 1, and a 70000 ms gap gives 70.
            return AndroidSessionAuditEntry(
                auditId = o.optString("auditId", "aud_${UUID.randomUUID().toString().take(8)}"),
                startedAtUnixMs = started,
                endedAtUnixMs = ended,
                durationSeconds = o.optInt("durationSeconds", ((ended - started) / 1000L).toInt().coerceAtLeast(1)),
                direction = o.optString("direction", "outgoing"),
                remoteId = remoteId,
                remoteFormattedId = o.optString("remoteFormattedId", TeleionDeviceIdentity.formatId(remoteId)),
                remoteAlias = o.optString("remoteAlias", ""),
                remoteDisplayName = o.optString("remoteDisplayName", remoteId),
                folder = o.optString("folder", "Generale").ifBlank { "Generale" },
                operatorName = o.optString("operatorName", ""),
                operatorDeviceId = o.optString("operatorDeviceId", ""),
                wasUnattended = o.optBoolean("wasUnattended", false),
                notes = o.optString("notes", ""),
                updatedAtUnixMs = o.optLong("updatedAtUnixMs", ended)
            )
        }
    }
}

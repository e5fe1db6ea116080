/*
 * Holds a saved remote desk contact and converts it to and from org.json objects. toJson writes
 * every field, with the update time both as ISO text and as epoch milliseconds, while the team
 * vault form drops the millisecond fields and writes blank MAC and IP as JSON null. fromJson reads
 * either output back, filling absent fields from the id or fixed defaults. A blank contactId is
 * stored as is but serialized as one derived from the id.
 */
package it.beltatia.teleion.protocol

import it.beltatia.teleion.crypto.TeleionDeviceIdentity
import org.json.JSONArray
import org.json.JSONObject

data class SavedDeskEntry(
    val id: String,
    val formattedId: String,
    val alias: String,
    val displayName: String,
    val macAddress: String = "",
    val lastIpAddress: String = "",
    val lastConnectedMs: Long = System.currentTimeMillis(),
    val contactId: String = "",
    val folder: String = "Impianti",
    val tags: List<String> = emptyList(),
    val notes: String = "",
    val updatedAtUnixMs: Long = System.currentTimeMillis(),
) {
    /**
     * A blank contactId yields "cnt_" plus the normalized id, so both serializers always emit a
     * contactId; the stored field itself stays blank.
     */
    fun effectiveContactId(): String =
        contactId.ifBlank { "cnt_${TeleionDeviceIdentity.normalizeTarget(id)}" }

    /**
     * fromJson prefers updatedAtUnixMs, so the ISO field written here is only read back when the
     * millisecond key is absent.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("contactId", effectiveContactId())
        .put("id", id)
        .put("formattedId", formattedId)
        .put("alias", alias)
        .put("displayName", displayName)
        .put("macAddress", macAddress)
        .put("lastIpAddress", lastIpAddress)
        .put("lastConnectedMs", lastConnectedMs)
        .put("folder", folder)
        .put("tags", JSONArray(tags))
        .put("notes", notes)
        .put("updatedAtUtc", formatIsoUtc(updatedAtUnixMs))
        .put("updatedAtUnixMs", updatedAtUnixMs)

    // Blank MAC and IP addresses are written as JSON null.
    fun toTeamVaultContactJson(): JSONObject = JSONObject()
        .put("contactId", effectiveContactId())
        .put("id", id)
        .put("formattedId", formattedId)
        .put("alias", alias)
        .put("displayName", displayName)
        .put("folder", folder.ifBlank { "Impianti" })
        .put("tags", JSONArray(tags))
        .put("notes", notes)
        .put("updatedAtUtc", formatIsoUtc(updatedAtUnixMs))
        .put("macAddress", macAddress.ifBlank { JSONObject.NULL })
        .put("lastIpAddress", lastIpAddress.ifBlank { JSONObject.NULL })

    companion object {
        fun fromJson(o: JSONObject): SavedDeskEntry {
            // A missing id becomes "", which then also seeds the formattedId, alias and
            // displayName fallbacks below.
            val id = o.optString("id", "")
            val tagList = mutableListOf<String>()
            val tagsArr = o.optJSONArray("tags")
            if (tagsArr != null) {
                for (i in 0 until tagsArr.length()) {
                    // Tags are trimmed and blank ones dropped, so ["a ", "", " "] reads back as
                    // ["a"].
                    val t = tagsArr.optString(i, "").trim()
                    if (t.isNotEmpty()) tagList.add(t)
                }
            }
            // has() tests key presence only; without the millisecond key the ISO string from the
            // team vault form is parsed instead.
            val updatedMs = if (o.has("updatedAtUnixMs")) {
                o.optLong("updatedAtUnixMs", System.currentTimeMillis())
            } else {
                parseIsoUtcMs(o.optString("updatedAtUtc", ""))
            }
            // isNull is true for both a missing key and JSON null, so null MAC or IP values read
            // back as "". lastConnectedMs falls back to the update time, and a blank folder falls
            // back to "Impianti".
            return SavedDeskEntry(
                id = id,
                formattedId = o.optString("formattedId", TeleionDeviceIdentity.formatId(id)),
                alias = o.optString("alias", id),
                displayName = o.optString("displayName", id),
                macAddress = if (o.isNull("macAddress")) "" else o.optString("macAddress", ""),
                lastIpAddress = if (o.isNull("lastIpAddress")) "" else o.optString("lastIpAddress", ""),
                lastConnectedMs = o.optLong("lastConnectedMs", updatedMs),
                contactId = o.optString("contactId", ""),
                folder = o.optString("folder", "Impianti").ifBlank { "Impianti" },
                tags = tagList,
                notes = o.optString("notes", ""),
                updatedAtUnixMs = updatedMs,
            )
        }
    }
}

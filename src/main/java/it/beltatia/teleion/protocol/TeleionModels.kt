/*
 * Holds relay endpoint constants and helpers that convert between epoch milliseconds and ISO-8601
 * UTC text.
 */
package it.beltatia.teleion.protocol

const val LEGACY_SSLIP_RELAY_URL = "wss://legacy-relay.example/ws"
const val OFFICIAL_CLOUD_RELAY_URL = "wss://relay.example/ws"

/**
 * Zero or negative input is clamped to 1 millisecond past the epoch.
 */
internal fun formatIsoUtc(unixMs: Long): String = java.time.Instant.ofEpochMilli(unixMs.coerceAtLeast(1L)).toString()

internal fun parseIsoUtcMs(raw: String?, fallbackMs: Long = System.currentTimeMillis()): Long {
    if (raw.isNullOrBlank()) return fallbackMs
    // Text with an offset is parsed first, then a plain instant; anything else returns fallbackMs.
    return try {
        java.time.OffsetDateTime.parse(raw).toInstant().toEpochMilli()
    } catch (_: Exception) {
        try {
            java.time.Instant.parse(raw).toEpochMilli()
        } catch (_: Exception) {
            fallbackMs
        }
    }
}

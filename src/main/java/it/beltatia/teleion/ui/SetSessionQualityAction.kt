package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.ActiveSessionState
import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun SetSessionQualityAction(
    session: ActiveSessionState,
    engine: TeleionClientEngine,
): () -> Unit {
    return {
        // Cycles balanced -> ultra -> best -> fast -> balanced; anything unknown falls back to balanced
        val nextProfile = when (session.qualityProfile) {
            "ultra" -> "best"
            "best" -> "fast"
            "balanced" -> "ultra"
            else -> "balanced"
        }
        // For example, from "fast" or any unknown value the next profile is "balanced", and an
        // unchanged qualityProfile resends the same value.
        engine.setSessionQuality(nextProfile)
    }
}

/*
 * Returns a save action that passes alias, display name, relay URL and quality to the engine in
 * one call. Each state's value is read when the action runs, so edits made after the lambda was
 * built are included.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.TeleionClientEngine

internal fun SaveSettings(
    engine: TeleionClientEngine,
    alias: MutableState<String>,
    displayName: MutableState<String>,
    relayUrl: MutableState<String>,
    quality: MutableState<String>,
): () -> Unit = {
    engine.saveSettings(alias.value, displayName.value, relayUrl.value, quality.value)
}

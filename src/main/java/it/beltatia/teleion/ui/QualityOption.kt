/*
 * Returns a selection action that stores k into the quality state.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal fun QualityOption(
    k: String,
    quality: MutableState<String>,
): () -> Unit = {
    quality.value = k
}

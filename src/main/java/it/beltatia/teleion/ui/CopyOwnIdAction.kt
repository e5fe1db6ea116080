/*
 * Copies the user's formatted own ID through the supplied copy callback, passing "Teleion ID" as
 * the first argument.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.AndroidUiState

internal class CopyOwnIdAction(
    private val onCopyText: (String, String) -> Unit,
    private val state: it.beltatia.teleion.protocol.AndroidUiState,
) : () -> Unit {
    override fun invoke() {
        onCopyText("Teleion ID", state.ownFormattedId)
    }
}

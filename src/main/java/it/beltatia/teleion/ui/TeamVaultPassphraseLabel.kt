/*
 * Composable label for the passphrase field whose text depends on status.enabled; the disabled
 * case adds "del Team", and both texts state the eight-character minimum.
 */
package it.beltatia.teleion.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import it.beltatia.teleion.protocol.AndroidTeamVaultStatus

internal class TeamVaultPassphraseLabel(private val status: AndroidTeamVaultStatus) {
    @Composable
    operator fun invoke() {
        Text(if (status.enabled) "Passphrase segreta (min. 8 caratteri)" else "Passphrase segreta del Team (min. 8 caratteri)")
    }
}

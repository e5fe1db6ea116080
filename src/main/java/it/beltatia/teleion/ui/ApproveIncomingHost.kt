/*
 * Adapts a one-argument permissions callback into the two-argument approve handler, supplying the
 * mode that the incoming consent item requested.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.IncomingConsentItem
import it.beltatia.teleion.protocol.SessionPermissionsModel

internal class ApproveIncomingHost(
    private val onApproveIncomingHost: (SessionPermissionsModel, String) -> Unit,
    private val incoming: IncomingConsentItem,
) : (SessionPermissionsModel) -> Unit {
    override fun invoke(perms: SessionPermissionsModel) {
        onApproveIncomingHost(perms, incoming.requestedMode)
    }
}

/*
 * Exports the audit log to a CSV file through the engine and hands that file to the share
 * callback.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine
import java.io.File

/** Azione esportazione CSV in AuditLogTabContent. */
internal class AuditLogExportCsvAction(
    private val engine: TeleionClientEngine,
    private val onShareCsvFile: (File) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Sharing runs only after this call returns; if it throws, the callback is never reached.
        val file = engine.exportAuditCsvFile()
        onShareCsvFile(file)
    }
}

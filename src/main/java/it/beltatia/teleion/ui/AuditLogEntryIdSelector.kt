package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.AndroidSessionAuditEntry

/** Chiave stabile entry storico audit in AuditLogTabContent. */
internal object AuditLogEntryIdSelector : (AndroidSessionAuditEntry) -> Any {
    /**
     * auditId serves as the list key; it should be unique among shown entries.
     */
    override fun invoke(entry: AndroidSessionAuditEntry): Any = entry.auditId
}

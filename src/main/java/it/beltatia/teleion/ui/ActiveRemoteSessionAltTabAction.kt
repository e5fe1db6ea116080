package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

/**
 * 9 is the same Tab code ActiveRemoteSessionTabAction sends; 18 is Alt, held as a modifier.
 */
internal class ActiveRemoteSessionAltTabAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        // Alt+Tab
        engine.sendVirtualKeyTap(9, listOf(18))
    }
}

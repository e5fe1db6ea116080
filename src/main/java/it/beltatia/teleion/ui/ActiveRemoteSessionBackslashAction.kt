/*
 * Zero-argument action that sends one backslash as text; the Kotlin literal escapes it.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine

internal class ActiveRemoteSessionBackslashAction(private val engine: TeleionClientEngine) : () -> Unit {
    override fun invoke() {
        engine.sendTextKeystrokes("\\")
    }
}

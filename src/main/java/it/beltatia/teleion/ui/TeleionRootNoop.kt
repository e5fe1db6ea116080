/*
 * No-argument callback that does nothing, for places where a handler is required.
 */
package it.beltatia.teleion.ui

internal object TeleionRootNoop : () -> Unit {
    override fun invoke() = Unit
}

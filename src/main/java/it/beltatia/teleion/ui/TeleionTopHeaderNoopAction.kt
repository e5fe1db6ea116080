/*
 * A single shared no-argument callback that does nothing when invoked.
 */
package it.beltatia.teleion.ui

internal object TeleionTopHeaderNoopAction : () -> Unit {
    override fun invoke() = Unit
}

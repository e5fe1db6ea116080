/*
 * Another callback that does nothing, behaving the same as the first.
 */
package it.beltatia.teleion.ui

internal object IncomingConsentEmptyAction2 : () -> Unit {
    override fun invoke() {}
}

/*
 * String callback that ignores its argument and returns Unit.
 */
package it.beltatia.teleion.ui

internal object TeleionRootStringIgnore : (String) -> Unit {
    override fun invoke(value: String) = Unit
}

/*
 * A callback that does nothing, for outgoing connection slots needing a handler.
 */
package it.beltatia.teleion.ui

internal object OutgoingConnectionEmptyAction : () -> Unit {
    override fun invoke() {}
}

package it.beltatia.teleion.ui

/**
 * One shared instance for a header action that does nothing.
 */
private object TeleionTopHeaderNoopAction : () -> Unit {
    override fun invoke() = Unit
}

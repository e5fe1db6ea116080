package it.beltatia.teleion.ui

/**
 * Always returns null, whatever argument it receives.
 */
internal object ContactsNullKey : (Any?) -> Void? {
    override fun invoke(s: Any?): Void? = null
}

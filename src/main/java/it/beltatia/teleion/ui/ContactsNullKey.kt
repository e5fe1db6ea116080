package it.beltatia.teleion.ui

/**
 * Always returns null, whatever argument it receives.
 */
private object ContactsNullKey : (Any?) -> Void? {
    override fun invoke(s: Any?): Void? = null
}

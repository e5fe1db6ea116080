/*
 * A function that ignores its argument and always returns null.
 */
package it.beltatia.teleion.ui

internal object AuditLogItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

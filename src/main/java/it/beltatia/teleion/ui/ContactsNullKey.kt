/*
 * Supplies a function that returns null for any item it is given, whatever its type.
 */
package it.beltatia.teleion.ui

internal object ContactsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

package ru.solsato.graphit.screens

/**
 * Item key lookup: applies [key] to the item at the given index of [items].
 */
class ContactsKeyAt(private val key: (item: Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Index must lie within items; an out-of-range index throws.
     */
    override fun invoke(it: Int): Any? = key(items[it])
}

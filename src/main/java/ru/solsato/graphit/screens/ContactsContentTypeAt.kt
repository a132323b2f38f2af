package ru.solsato.graphit.screens

/**
 * Item content type lookup: applies [contentType] to the item at the given index of [items].
 */
class ContactsContentTypeAt(private val contentType: (item: Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Same lookup as the key one; index must lie within items.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}

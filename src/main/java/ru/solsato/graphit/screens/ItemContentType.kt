package ru.solsato.graphit.screens

internal class ItemContentType(private val items: List<Any?>): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is looked up only for the index check; every item shares one content type.
        items[index]
        // An out-of-range index throws before this null is returned.
        return null
    }
}

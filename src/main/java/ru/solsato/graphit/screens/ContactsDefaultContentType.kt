package ru.solsato.graphit.screens

/**
 * Content type used for every item of the contacts list: always null.
 */
object ContactsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item, null included, gets the same null content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}

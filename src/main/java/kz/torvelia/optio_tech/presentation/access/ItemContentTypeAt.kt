/*
 * Looks up the content type of the item at a given list index.
 */
package kz.torvelia.optio_tech.presentation.access

private class ItemContentTypeAt(
    private val contentType: ((Any?) -> Any?),
    private val items: List<Any?>,
) : (Int) -> Any? {
override fun invoke(index: Int): Any? = contentType(items[index])
}

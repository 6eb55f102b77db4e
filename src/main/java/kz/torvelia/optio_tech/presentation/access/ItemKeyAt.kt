/*
 * Looks up the key of the item at a list index, so an out-of-range index throws.
 */
package kz.torvelia.optio_tech.presentation.access

private class ItemKeyAt(
    private val key: ((Any?) -> Any),
    private val items: List<Any?>,
) : (Int) -> Any {
override fun invoke(index: Int): Any = key(items[index])
}

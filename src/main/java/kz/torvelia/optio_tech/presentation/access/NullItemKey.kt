/*
 * A key function that ignores its item and always returns null.
 */
package kz.torvelia.optio_tech.presentation.access

private object NullItemKey : (Any?) -> Any? {
override fun invoke(item: Any?): Any? = null
}

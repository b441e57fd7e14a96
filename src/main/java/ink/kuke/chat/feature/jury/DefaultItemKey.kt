/*
 * Key function that returns null for every item, ignoring its argument.
 */
package ink.kuke.chat.feature.jury

internal object DefaultItemKey : (Any?) -> Any? { override fun invoke(x: Any?): Any? = null }

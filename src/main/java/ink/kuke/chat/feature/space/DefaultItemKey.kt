/*
 * A function object that maps any item to a null key.
 */
package ink.kuke.chat.feature.space

object DefaultItemKey : (Any?) -> Any? {
  override fun invoke(it: Any?): Any? = null
}

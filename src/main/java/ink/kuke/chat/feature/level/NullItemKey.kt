/*
 * A function that returns null for every item passed to it.
 */
package ink.kuke.chat.feature.level

private object NullItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}

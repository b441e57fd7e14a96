/*
 * Maps a list index to its item's key via key.
 */
package ink.kuke.chat.feature.space

class ItemKeyAt(
  private val key: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(it: Int): Any? = key(items[it])
}

/*
 * Adapts a per-item key function into a lookup by list index.
 */
package ink.kuke.chat.feature.level

private class IndexedKey(
  private val items: List<Any>,
  private val key: (Any) -> Any,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}

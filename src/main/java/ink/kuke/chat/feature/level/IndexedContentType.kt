/*
 * Adapts a per-item content-type function into one looked up by list index.
 */
package ink.kuke.chat.feature.level

private class IndexedContentType(
  private val items: List<Any>,
  private val contentType: (Any) -> Any?,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

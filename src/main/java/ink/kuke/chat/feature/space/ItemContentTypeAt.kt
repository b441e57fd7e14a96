/*
 * Maps a list index to its item's content type via contentType.
 */
package ink.kuke.chat.feature.space

class ItemContentTypeAt(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(it: Int): Any? = contentType(items[it])
}

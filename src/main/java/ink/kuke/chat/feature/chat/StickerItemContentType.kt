/*
 * Adapts a per-sticker content-type function to the index-based form a lazy grid takes, looking up
 * items[index] on each call.
 */
package ink.kuke.chat.feature.chat

private class StickerItemContentType(
  private val contentType: (FavoriteSticker) -> Any?,
  private val items: List<FavoriteSticker>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

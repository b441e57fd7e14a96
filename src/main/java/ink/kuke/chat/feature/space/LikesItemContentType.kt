/*
 * Maps a list index to its item's content type via contentType.
 */
package ink.kuke.chat.feature.space

private class LikesItemContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}

/*
 * Maps a list index to the key computed from that item.
 */
package ink.kuke.chat.feature.space

private class LikesItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int) = key.invoke(items[index])
}

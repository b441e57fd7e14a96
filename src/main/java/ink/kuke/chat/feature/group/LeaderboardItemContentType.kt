/*
 * Maps a list index to a content type by applying contentType to the item there.
 */
package ink.kuke.chat.feature.group

internal class LeaderboardItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}

/*
 * Turns a list index into a key by applying key to the item at that index.
 */
package ink.kuke.chat.feature.group

internal class LeaderboardItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}

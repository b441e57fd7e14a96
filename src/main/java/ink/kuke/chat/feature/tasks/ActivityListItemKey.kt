/*
 * Maps a list index to the key that the key function gives for that item.
 */
package ink.kuke.chat.feature.tasks

internal class ActivityListItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : kotlin.jvm.internal.Lambda<Any?>(1), Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? {
        return key(items[i])
    }
}

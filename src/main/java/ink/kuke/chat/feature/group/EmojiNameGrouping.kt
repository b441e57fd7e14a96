/*
 * Adapts a sequence of names to Kotlin's Grouping, keyed by each string itself, so identical names
 * fall into one group.
 */
package ink.kuke.chat.feature.group

import kotlin.collections.Grouping

class EmojiNameGrouping(
    private val source: Iterable<String>
) : Grouping<String, String> {

    override fun sourceIterator(): Iterator<String> {
        return source.iterator()
    }

    override fun keyOf(element: String): String {
        return element
    }
}

/*
 * Turns a per-item key function into a per-index one by reading items at that index.
 */
package ink.kuke.chat.feature.jury

import kotlin.jvm.functions.Function1

class AppealHistoryKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}

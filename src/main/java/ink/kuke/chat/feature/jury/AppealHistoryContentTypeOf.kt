/*
 * Turns a per-item content-type function into a per-index one by reading items at that index.
 */
package ink.kuke.chat.feature.jury

import kotlin.jvm.functions.Function1

class AppealHistoryContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

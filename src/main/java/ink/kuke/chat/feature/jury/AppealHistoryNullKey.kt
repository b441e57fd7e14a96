/*
 * A key function that returns null for every item it is given.
 */
package ink.kuke.chat.feature.jury

import kotlin.jvm.functions.Function1

object AppealHistoryNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}

/*
 * Key or content-type function that returns null for any item.
 */
package ink.kuke.chat.feature.chat

object ForwardTargetNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}

/*
 * Item-key function returning null for every item, whatever the input.
 */
package ink.kuke.chat.feature.share

object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = null
}

/*
 * Content-type function returning null for every item, whatever the input.
 */
package ink.kuke.chat.feature.share

object DefaultContentType : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = null
}

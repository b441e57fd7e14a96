/*
 * Turns a numeric position into the content type of the list item there.
 */
package ink.kuke.chat.feature.settings

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = invoke((it as Number).toInt())

    fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * A key function that returns null for every item.
 */
package ink.kuke.chat.feature.groupannouncement

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

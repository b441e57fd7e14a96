/*
 * A key function that returns null for every item it receives.
 */
package ink.kuke.chat.feature.contacts

internal object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

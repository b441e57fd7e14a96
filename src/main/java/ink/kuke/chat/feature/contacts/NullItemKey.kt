/*
 * Key function that returns null for every item, whatever it receives.
 */
package ink.kuke.chat.feature.contacts

class NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

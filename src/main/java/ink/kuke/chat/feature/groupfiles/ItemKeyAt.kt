/*
 * Gives the key for a position by applying key to the item at that index.
 */
package ink.kuke.chat.feature.groupfiles

class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }

}

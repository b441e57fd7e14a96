/*
 * Turns an (index, item) key function into a key lookup by index alone.
 */
package ink.kuke.chat.feature.chat

class ItemKeyFunction<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        key(
            index,
            items[index],
        )
}

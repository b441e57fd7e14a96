/*
 * Turns a per-item key function into a lookup by index.
 */
package ink.kuke.chat.feature.gifts

private class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? = key(items.get(index))
}

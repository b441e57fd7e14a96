/*
 * Turns a per-item content-type function into a lookup by index.
 */
package ink.kuke.chat.feature.gifts

private class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? = contentType(items.get(index))
}

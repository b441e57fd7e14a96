package ink.kuke.chat.feature.jury

class ItemContentTypeAt(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    /**
     * Looks up the item by index, then derives its content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

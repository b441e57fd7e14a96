package ink.kuke.chat.feature.jury

/** items() 的默认 contentType：对任何条目都返回 null。 */
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null for every item gives all items the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}

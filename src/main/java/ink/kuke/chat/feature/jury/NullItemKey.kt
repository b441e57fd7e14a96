package ink.kuke.chat.feature.jury

// Default per-item lambda for LazyColumn items: always yields null
object NullItemKey : (Any?) -> Any? {
    /**
     * A null key makes Compose key the item by its position.
     */
    override fun invoke(item: Any?): Any? = null
}

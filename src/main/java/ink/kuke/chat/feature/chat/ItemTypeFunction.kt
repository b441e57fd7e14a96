package ink.kuke.chat.feature.chat

class ItemTypeFunction<T>(
    private val items: List<T>,
) : (Int) -> Any? {

    /**
     * Gives every index a null content type, but reads the item first.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

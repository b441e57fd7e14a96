package ink.kuke.chat.feature.level

// Default selector for lazy list items: always yields no value.
object JuryBoardNoKey : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item maps to the same null.
     */
    override fun invoke(item: Any?) = null
}

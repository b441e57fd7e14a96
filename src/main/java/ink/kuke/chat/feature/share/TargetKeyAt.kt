package ink.kuke.chat.feature.share

// Maps an item index to the key of the share target at that index.
class TargetKeyAt(
    private val key: (ShareTarget) -> Any?,
    private val items: List<ShareTarget>
) : (Int) -> Any? {
    /**
     * The key function sees the target itself, never its index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

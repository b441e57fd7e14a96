package ink.kuke.chat.feature.share

// Maps an item index to the content type of the share target at that index.
class TargetContentTypeAt(
    private val contentType: (ShareTarget) -> Any?,
    private val items: List<ShareTarget>
) : (Int) -> Any? {
    /**
     * The content type function receives the target, not the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

package ink.kuke.chat.feature.groupplus

/** Snapshot of the most recently fetched featured-messages state (cache restoration). */
internal class FeaturedSnapshot(
    val items: List<FeaturedItem>,
    val total: Int,
    val hasMore: Boolean,
    val info: PlusInfo?,
)

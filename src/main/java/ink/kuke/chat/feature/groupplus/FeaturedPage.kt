package ink.kuke.chat.feature.groupplus

/**
 * One page of featured messages.
 *
 * @param items the featured items on this page.
 * @param total total number of featured items.
 * @param hasMore true when more pages exist.
 */
class FeaturedPage(val items: List<FeaturedItem>, val total: Int, val hasMore: Boolean)

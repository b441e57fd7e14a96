package ink.kuke.chat.feature.feed

/**
 * Process-wide cache of topic pages: the head of each topic's list per sort, and the topic's
 * post count, so a re-entered topic paints at once.
 */
internal object TopicCache {
    class Entry(val posts: List<Post>, val hasMore: Boolean)

    val lists = java.util.concurrent.ConcurrentHashMap<String, Entry>()

    /** Post counts by lower-cased topic name. */
    val counts = java.util.concurrent.ConcurrentHashMap<String, Int>()

    /** Names differ only in case share one entry. */
    fun key(name: String, sort: String): String = name.lowercase() + "|" + sort
}

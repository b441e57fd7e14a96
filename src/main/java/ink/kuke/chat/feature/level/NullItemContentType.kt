package ink.kuke.chat.feature.level

/** Default content type of the leaderboard `items(...)`: always null. */
private object NullItemContentType : (Any?) -> Any? {
    /**
     * Every row reports null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}

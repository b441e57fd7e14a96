package ink.kuke.chat.feature.level

/** Content-type accessor for the leaderboard `items(...)`: the content type of the i-th row. */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val rows: List<*>,
) : (Int) -> Any? {
    /**
     * i must be a valid index into rows; the row's value decides the type.
     */
    override fun invoke(i: Int): Any? =
        contentType(rows[i])
}

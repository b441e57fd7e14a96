package ink.kuke.chat.feature.level

/** Key accessor for the leaderboard `items(...)`: the key of the i-th row. */
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val rows: List<*>,
) : (Int) -> Any? {
    /**
     * i must be a valid index into rows; the key comes from the row's value, not its position.
     */
    override fun invoke(i: Int): Any? =
        key(rows[i])
}

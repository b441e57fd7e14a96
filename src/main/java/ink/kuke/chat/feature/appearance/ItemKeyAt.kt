package ink.kuke.chat.feature.appearance

/** Maps a list index to the key of the item at that index. */
class ItemKeyAt(
    private val key: (ThemePreset) -> Any?,
    private val items: List<ThemePreset>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, and key only ever sees the preset itself.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

package ink.kuke.chat.feature.appearance

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeAt(
    private val contentType: (ThemePreset) -> Any?,
    private val items: List<ThemePreset>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, and contentType only ever sees the preset.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

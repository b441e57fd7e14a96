package ink.kuke.chat.feature.auth

/**
 * Label, Str and Drop are plain classes, so equal text does not make them equal. Bool can nest
 * further parts.
 */
sealed interface Part {
    /** 纯文字标签，如 "when" / "move"。 */
    class Label(val text: String) : Part

    /** 文本输入槽，如 "10" / "Hello!"。 */
    class Str(val text: String) : Part

    /** 旗子图标。 */
    data object Flag : Part

    /** 扩展图标。 */
    data object ExtIcon : Part

    /** 布尔槽。 */
    data object BoolSlot : Part

    /** 下拉槽，如 "all"。 */
    class Drop(val text: String) : Part

    /** 内联布尔小块。 */
    class Bool(val cat: Cat, val parts: List<Part>, val tinted: Boolean = false) : Part
}

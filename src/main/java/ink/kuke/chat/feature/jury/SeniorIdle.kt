package ink.kuke.chat.feature.jury

/** 空态的标题、文案 + 是否可重试。 */
internal data class SeniorIdle(
    val title: String,
    val text: String,
    val retry: Boolean = false,
)

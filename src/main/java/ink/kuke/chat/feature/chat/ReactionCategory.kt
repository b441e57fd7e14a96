package ink.kuke.chat.feature.chat

/** 一组表情。 */
data class ReactionCategory(
    val id: String,
    val title: String,
    val icon: String,
    val emojis: List<String>
)

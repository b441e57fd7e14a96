package ink.kuke.chat.feature.chat

/**
 * One button attached to a bot message.
 */
data class BotButton(
    val kind: String,
    val action: String,
    val componentId: String?,
    val actionId: String?,
    val value: String?,
    val href: String?,
    val label: String,
    val elementIndex: Int?,
    val disabled: Boolean,
    val variant: String?,
)

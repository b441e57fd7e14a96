package ink.kuke.chat.feature.chat

/** 校验问题：字段 + 提示文案。 */
internal data class RpProblem(val field: String, val text: String)

package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

/** 权限等级：等级、分数 + 对应惩罚。 */
@Serializable
data class RuleLevel(val level: Int = 0, val points: Int = 0, val penalty: String = "")

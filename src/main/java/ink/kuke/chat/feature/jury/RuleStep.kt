package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

/** 惩罚阶梯一档：阈值 + 对应惩罚。 */
@Serializable
data class RuleStep(val threshold: Int = 0, val penalty: String = "")

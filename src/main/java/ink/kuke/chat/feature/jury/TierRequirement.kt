package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

/**
 * 等级要求(升级达标进度).
 *
 * - [key]:    要求标识
 * - [label]:  展示标签
 * - [current]:当前数值(可为 null)
 * - [target]: 目标阈值
 * - [ok]:     当前是否达 target
 * - [note]:   进度补充文案(可为 null)
 */
@Serializable
data class TierRequirement(
    val key: String = "",
    val label: String = "",
    val current: Double? = null,
    val target: Double = 0.0,
    val ok: Boolean = false,
    val note: String? = null,
)

package ink.kuke.chat.feature.jury

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 陪审分类的单条。
 *
 * [defaultLevel] 序列化时的字段名为 `default_level`。
 */
@Serializable
data class JuryCategory(
    val key: String = "",
    val label: String = "",
    @SerialName("default_level") val defaultLevel: Int = 0,
)

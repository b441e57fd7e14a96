package ink.kuke.chat.feature.level

import kotlinx.serialization.Serializable

/** 图标体系规则：key/label/段数。 */
@Serializable
data class IconRule(
    val key: String = "",
    val label: String = "",
    val levels: Int = 1,
)

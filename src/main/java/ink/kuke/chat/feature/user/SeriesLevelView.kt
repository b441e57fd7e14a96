/*
 * Holds one level record for JSON, mapping the unlocked_at and is_new keys onto camelCase
 * properties.
 */
package ink.kuke.chat.feature.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as level 0, tier 1, null or false.
 */
@Serializable
data class SeriesLevelView(
    val level: Int = 0,
    val name: String? = null,
    val tier: Int = 1,
    val threshold: Int? = null,
    @SerialName("unlocked_at") val unlockedAt: String? = null,
    @SerialName("is_new") val isNew: Boolean = false,
)

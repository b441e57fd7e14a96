package ink.kuke.chat.feature.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Poke settings; fields missing from the payload fall back to these defaults.
@Serializable
internal data class PokeOptions(
    val actions: List<String> = emptyList(),
    @SerialName("default_action") val defaultAction: String = "戳",
    @SerialName("suffix_max_length") val suffixMaxLength: Int = 16,
)

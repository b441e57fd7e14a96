package ink.kuke.chat.feature.level

import kotlinx.serialization.Serializable

/** Charm board contents: its [items] and an optional [CharmMe] entry. */
@Serializable
internal data class CharmBoardData(
    val items: List<CharmItem> = emptyList(),
    val me: CharmMe? = null,
)

package ink.kuke.chat.feature.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal fun CreatorsHallRankItem(
    items: List<CcwCreator>,
    rest: List<CcwCreator>,
    onOpen: (Long) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val creator = rest[i]
    val onClick = remember(onOpen, creator) { OpenCreatorAction(onOpen = onOpen, creator = creator) }
    // The first three creators sit on the podium, so the list starts at rank 4.
    RankRow(
        rank = i + 4,
        creator = creator,
        isFirst = i == 0,
        isLast = i == rest.lastIndex,
        onClick = onClick,
    )
}

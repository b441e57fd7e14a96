package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.AppGraph

/** Move the given stickers to the front of the favorites. */
internal class StickerManagerMoveToFrontAction(
    private val graph: AppGraph,
    private val ids: List<Long>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // This uses the ids captured at construction and does not re-read them later.
        FavoriteStickers.moveToFront(graph, ids)
    }
}

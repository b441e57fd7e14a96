/*
 * Deletes the favorite stickers with the given ids through FavoriteStickers.
 */
package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.AppGraph

// ── 多选删除 ──
internal suspend fun deleteFavoriteStickers(graph: AppGraph, ids: List<Long>) {
  FavoriteStickers.delete(graph, ids)
}

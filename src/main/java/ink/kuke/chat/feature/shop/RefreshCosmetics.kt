/*
 * Suspends while Cosmetics.refreshMe runs with the given app graph, and does nothing else.
 */
package ink.kuke.chat.feature.shop

import ink.kuke.chat.core.AppGraph

internal suspend fun refreshCosmetics(graph: AppGraph) {
    Cosmetics.refreshMe(graph)
}

/*
 * Suspends on Cosmetics.refreshMe with the given graph and returns when it does.
 */
package ink.kuke.chat.feature.shop

import ink.kuke.chat.core.AppGraph

internal suspend fun equipRefresh(graph: AppGraph) {
    Cosmetics.refreshMe(graph)
}

/*
 * Navigation destination for managing stickers; it renders the sticker manager screen with the
 * shared app graph and reads nothing from the back-stack entry.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.chat.StickerManagerScreen

// 表情包管理。
class StickerManagerPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        StickerManagerScreen(graph = graph)
    }
}

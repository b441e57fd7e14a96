/*
 * Navigation destination for gift records; it renders that screen with the shared app graph and
 * does not read the back-stack entry's arguments.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.gifts.GiftRecordsScreen

// 礼物记录。
class GiftRecordsPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        GiftRecordsScreen(graph = graph)
    }
}

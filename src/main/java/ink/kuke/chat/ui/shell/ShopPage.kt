/*
 * Renders the shop screen from the shared AppGraph; the entry carries no arguments it uses, and
 * invocation must happen inside an AnimatedContentScope.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.shop.ShopScreen

/** 商店页 */
internal class ShopPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        ShopScreen(graph)
    }
}

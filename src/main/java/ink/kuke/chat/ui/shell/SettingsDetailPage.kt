package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.settings.SettingsPageScreen

/** 设置二级页 */
internal class SettingsDetailPage(private val graph: AppGraph) {
    /**
     * route.page is passed on as page. The entry must belong to a SettingsPageRoute destination
     * for toRoute to decode.
     */
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        val route: SettingsPageRoute = entry.toRoute()
        SettingsPageScreen(graph = graph, page = route.page)
    }
}

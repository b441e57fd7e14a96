/*
 * Renders the top-level settings screen from the AppGraph without reading the entry, unlike the
 * settings detail page, which decodes a route; it needs an AnimatedContentScope.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.settings.SettingsScreen

/** 设置页 */
internal class SettingsPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        SettingsScreen(graph)
    }
}

/*
 * Renders the red packet records screen from the AppGraph; the back-stack entry passes no
 * arguments through, and an enclosing AnimatedContentScope is required to call it.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.chat.RedPacketRecordsScreen

/** 红包记录页 */
internal class RedPacketRecordsPage(private val graph: AppGraph) {
    @Composable
    context(_: AnimatedContentScope)
    operator fun invoke(entry: NavBackStackEntry) {
        RedPacketRecordsScreen(graph)
    }
}

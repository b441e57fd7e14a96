package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors

/**
 * Wraps the dashboard content in a Card and passes colors through unchanged.
 */
@Composable
private fun LazyItemScope.DashboardCardItem(
    dashboard: TaskDashboard,
    colors: KcColors,
) {
    Card { DashboardCardContent(dashboard, colors) }
}

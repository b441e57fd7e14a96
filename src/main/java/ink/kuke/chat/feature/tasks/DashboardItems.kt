package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.lazy.LazyListScope
import ink.kuke.chat.ui.theme.KcColors

internal class DashboardItems(
    private val tasks: List<Any?>,
    private val dashboard: TaskDashboard,
    private val colors: KcColors,
    private val counts: Map<Any?, Any?>,
    private val optimistic: Map<Any?, Any?>,
    private val onToggle: (Any?) -> Any?,
    private val onOpen: (Any?) -> Any?,
) : (LazyListScope) -> Unit {
    override operator fun invoke(scope: LazyListScope) {
        // onToggle and onOpen share a type, so swapping them here compiles but exchanges the two
        // actions.
        dashboardItems(tasks, dashboard, colors, counts, optimistic, onToggle, onOpen, scope)
    }
}

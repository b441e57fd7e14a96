package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The dashboard's item builder: renders the task at the given index as a [TaskCard], with its
 * subtask count and optimistic done state looked up by task id.
 */
internal class DashboardItemContent(
    private val items: List<TaskItem>,
    private val subtaskCount: Map<Long, Pair<Int, Int>>,
    private val optimistic: Map<Long, Boolean>,
    private val onToggle: (TaskItem) -> Unit,
    private val onOpen: (TaskItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // A task whose id is missing from either map gets null for that argument.
        TaskCard(item, subtaskCount[item.id], optimistic[item.id], onToggle, onOpen)
    }
}

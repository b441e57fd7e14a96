package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** items 的条目内容：带动画与边距的任务卡片。 */
private class TaskItemContent(
    private val items: List<*>,
    private val subtaskCount: kotlin.collections.Map<Long, kotlin.Pair<Int, Int>>,
    private val optimistic: kotlin.collections.Map<Long, Boolean>,
    private val onToggle: (ink.kuke.chat.feature.tasks.TaskItem) -> Unit,
    private val onOpen: (ink.kuke.chat.feature.tasks.TaskItem) -> Unit,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, idx: Int) {
        // Throws ClassCastException if items holds anything other than TaskItem.
        val task = items[idx] as ink.kuke.chat.feature.tasks.TaskItem
        // animateItem is only available on LazyItemScope, hence with(scope).
        Box(
            with(scope) { Modifier.animateItem() }
                .padding(horizontal = 12.dp, vertical = 4.dp),
        ) {
            // Either lookup gives null when the task id has no entry.
            TaskCard(task, subtaskCount[task.id], optimistic[task.id], onToggle, onOpen)
        }
    }
}

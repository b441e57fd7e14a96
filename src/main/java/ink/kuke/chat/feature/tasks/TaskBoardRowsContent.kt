/*
 * Fills a LazyListScope with one keyed row per task, handing each row's drawing to
 * TaskBoardRowItem. When there are no tasks it adds a single placeholder item instead.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.lazy.LazyListScope
import ink.kuke.chat.ui.theme.KcColors

/** 行列表 LazyListScope 内容（含空态）。 */
internal class TaskBoardRowsContent(
    private val rows: List<TaskItem>,
    private val subtaskCount: Map<Long, Pair<Int, Int>>,
    private val optimistic: Map<Long, Boolean>,
    private val onToggle: (TaskItem) -> Unit,
    private val onOpen: (TaskItem) -> Unit,
    private val colors: KcColors,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Keys come from task ids, so ids must be unique within rows. An empty list adds zero
        // items here.
        scope.items(
            count = rows.size,
            key = { i -> rows[i].id },
            itemContent = TaskBoardRowItem(rows, subtaskCount, optimistic, onToggle, onOpen),
        )
        if (rows.isEmpty()) {
            // The string key "empty" cannot clash with the Long task ids.
            scope.item(key = "empty", content = TaskBoardEmptyItem(colors))
        }
    }
}

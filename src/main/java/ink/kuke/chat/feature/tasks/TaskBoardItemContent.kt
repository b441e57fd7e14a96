/*
 * Builds one column of the task board and the task rows inside it. TaskBoardItemContent takes the
 * column at index i from a list of (group id, label, tasks) triples. It draws a header with the
 * label, the task count and, when a group definition matches, a group menu. It then hands the
 * column's tasks to a nested LazyColumn filled by TaskBoardRowsContent. TaskBoardRowItem renders
 * one task by index, looking up its subtask count and optimistic done state by task id; an id
 * missing from either map passes null to TaskCard.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

/**
 * The board's item builder: renders the task at the given index as a [TaskCard], with its
 * subtask count and optimistic done state looked up by task id.
 */
internal class TaskBoardRowItem(
    private val items: List<TaskItem>,
    private val subtaskCount: Map<Long, Pair<Int, Int>>,
    private val optimistic: Map<Long, Boolean>,
    private val onToggle: (TaskItem) -> Unit,
    private val onOpen: (TaskItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list access throws.
        val item = items[index]
        TaskCard(item, subtaskCount[item.id], optimistic[item.id], onToggle, onOpen)
    }
}

/**
 * 任务看板的一列：列头为「分组名 · 任务数」及分组菜单，下面是该列任务的 LazyColumn。
 */
internal class TaskBoardItemContent(
    private val items: List<Triple<Long?, String, List<TaskItem>>>,
    private val colors: KcColors,
    private val subtaskCount: Map<Long, Pair<Int, Int>>,
    private val optimistic: Map<Long, Boolean>,
    private val onToggle: (TaskItem) -> Unit,
    private val onOpen: (TaskItem) -> Unit,
    private val groups: List<TaskGroupDef>,
    private val onRenameGroup: (TaskGroupDef) -> Unit,
    private val onDeleteGroup: (TaskGroupDef) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // gid is used only to find the matching group definition for the header menu.
        val (gid, label, colTasks) = items[i]
        // The fixed 280dp width gives every column the same width. fillMaxSize then takes whatever
        // height the column is given.
        Column(
            modifier = Modifier
                .width(280.dp)
                .fillMaxSize()
                .clip(RoundedCornerShape(14.dp))
                .background(colors.list)
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The count is colTasks.size, so a label "Work" with 5 tasks reads "Work · 5".
            val countText = "$label · ${colTasks.size}"
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With weight 1f the label takes the space the menu leaves and is cut short with
                // an ellipsis when it is too long.
                Text(
                    text = countText,
                    style = KcTheme.type.group,
                    color = colors.muted,
                    modifier = Modifier
                        .weight(1f)
                        .padding(8.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // 只有在 groups 里找得到的分组才有重命名/删除菜单
                val g = groups.firstOrNull { it.id == gid }
                // The callbacks capture the found g, so they receive the group definition rather
                // than the column's triple.
                if (g != null) GroupMenu(
                    onRename = { onRenameGroup(g) },
                    onDelete = { onDeleteGroup(g) },
                )
            }
            // Each column scrolls on its own, with 8dp between its task rows.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = TaskBoardRowsContent(colTasks, subtaskCount, optimistic, onToggle, onOpen, colors),
            )
        }
    }
}

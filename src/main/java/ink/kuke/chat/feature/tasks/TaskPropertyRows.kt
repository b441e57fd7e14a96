/*
 * Lays out five labeled task properties with dividers between them; each row's click writes that
 * row's key string into the shared dialog state.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

@Composable
fun TaskPropertyRows(
    item: TaskItem,
    dialog: MutableState<String?>,
    type: KcType,
    colors: KcColors
) {
    // One edit flag, read once, governs all five rows.
    val editable = item.canEdit
    // remember keeps each click lambda the same instance across recompositions.
    PropertyRow("负责人", editable, remember { { dialog.value = "assignees" } }) {
        AssigneesAvatars(item)
    }
    Divider()
    PropertyRow("截止时间", editable, remember { { dialog.value = "due" } }) {
        DueLabel(item, type, colors)
    }
    Divider()
    PropertyRow("优先级", editable, remember { { dialog.value = "priority" } }) {
        PriorityTag(item)
    }
    Divider()
    PropertyRow("分组", editable, remember { { dialog.value = "group" } }) {
        GroupName(item, type, colors)
    }
    Divider()
    PropertyRow("关注人", editable, remember { { dialog.value = "watchers" } }) {
        WatchersAvatars(item)
    }
}

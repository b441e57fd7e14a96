/*
 * Deletes a task group on the server and then updates Compose state. On success the group leaves
 * the list and tick is incremented; on failure error gets a readable message and haptics reject.
 */
package ink.kuke.chat.feature.tasks

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics

/**
 * 删除分组，成功则就地移除并递增 tick；失败则提示错误并震动反馈。
 */
suspend fun deleteGroup(
    api: TaskApi,
    group: TaskGroupDef,
    taskGroups: MutableState<List<TaskGroupDef>>,
    tick: MutableIntState,
    view: View,
    error: MutableState<String?>,
) {
    runCatching {
        api.deleteGroup(group.id)
    }.onSuccess {
        // Removes every entry with this id and assigns a new list, so observers of taskGroups see
        // the change.
        taskGroups.value = taskGroups.value.filterNot { it.id == group.id }
        tick.intValue = tick.intValue + 1
    }.onFailure { e ->
        error.value = e.userMessage(); Haptics.reject(view)
    }
}

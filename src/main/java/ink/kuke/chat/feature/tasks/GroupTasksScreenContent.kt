/*
 * Renders the body of a group's task screen, choosing between an error block with retry, a loading
 * message, an empty state or a lazy list of task rows. State is hoisted: the caller owns every
 * MutableState and the optimistic map, and this function reads tasks, error and filter and writes
 * tick and showEditor through delegates. Rows come from `visible`, a list passed separately from
 * tasksState, and each row receives the shared error and tick state.
 */
package ink.kuke.chat.feature.tasks

import android.view.View

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

import kotlinx.coroutines.CoroutineScope

@Composable
private fun BoxScope.GroupTasksScreenContent(
    visible: List<TaskItem>,
    view: View,
    coroutineScope: CoroutineScope,
    api: TaskApi,
    nav: AppNav,
    tasksState: MutableState<List<TaskItem>?>,
    errorState: MutableState<String?>,
    tickState: MutableIntState,
    colors: KcColors,
    type: KcType,
    filterState: MutableState<GroupTaskFilter>,
    showEditorState: MutableState<Boolean>,
    optimistic: SnapshotStateMap<Long, Boolean>,
) {
    // Delegated reads and writes go straight to the caller's state holders, so recomposition
    // follows their changes.
    val tasks by tasksState
    var error by errorState
    var tick by tickState
    val filter by filterState
    var showEditor by showEditorState
    // Branch order matters: an error only replaces content while tasks is still null, so with
    // tasks loaded the list stays visible even if an error is set.
    when {
        // Retry only increments the caller's tick counter.
        tasks == null && error != null -> ErrorBlock(error!!, { tick++ })
        tasks == null -> CenterText("正在加载任务…")
        // The empty state checks the displayed list, so loaded tasks can still land here.
        visible.isEmpty() -> Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            KcIcon(KcIcons.checkSquare, colors.subtle, size = 36.dp)
            Text(
                if (filter == GroupTaskFilter.All) "本群还没有任务" else "没有符合条件的任务",
                modifier = Modifier.padding(top = 8.dp),
                color = colors.muted,
                style = type.secondary,
            )
            // The create button appears only under the All filter, where empty means the group
            // truly has no tasks.
            if (filter == GroupTaskFilter.All) {
                Box(Modifier.padding(top = 14.dp)) {
                    PrimaryButton("创建第一个任务", { showEditor = true })
                }
            }
        }
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys use task ids so rows keep identity across reorders; TaskItemContent's result is
            // invoked with this item scope and the index.
            items(visible.size, key = { visible[it].id }) { index ->
                TaskItemContent(
                    items = visible,
                    view = view,
                    scope = coroutineScope,
                    api = api,
                    nav = nav,
                    optimistic = optimistic,
                    errorState = errorState,
                    tickState = tickState,
                ).invoke(this, index)
            }
        }
    }
}

/*
 * Renders one row of a lazy task list from a shared item list. It wires a row tap to toggle, which
 * gets the shared optimistic map, error state and refresh tick with the item, and wires the other
 * callback to navigation.
 */
package ink.kuke.chat.feature.tasks

import android.view.View
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.TaskRoute
import kotlinx.coroutines.CoroutineScope

// 行渲染体：点击切换完成状态，或打开任务详情。
internal class TaskItemContent(
    private val items: List<*>,
    private val view: View,
    private val scope: CoroutineScope,
    private val api: TaskApi,
    private val nav: AppNav,
    private val optimistic: SnapshotStateMap<Long, Boolean>,
    private val errorState: MutableState<String?>,
    private val tickState: MutableIntState,
) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, id: Int) {
        // Despite its name, id is a list index; the cast throws ClassCastException if the entry is
        // not a TaskItem.
        val item = items[id] as TaskItem
        GroupTaskRow(
            item,
            with(lazyItemScope) { Modifier.animateItem() },
            { toggle(optimistic, view, scope, api, errorState, tickState, item) },
            { nav.go(TaskRoute(item.label)) },
        )
    }
}

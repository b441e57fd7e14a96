/*
 * Renders the subtask section of a task detail screen: a header with a done/total count and, for
 * editable top-level tasks, a button that opens the subtask editor, then one row per subtask. Each
 * row's completion circle starts an action through runTaskAction, and each title navigates to that
 * subtask's own route. All mutable state is held in caller-owned MutableState objects passed in.
 * The caller sees a finished action through the tick counter or the error state, and is expected
 * to reload the list.
 */
package ink.kuke.chat.feature.tasks

import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.TaskRoute
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the screen state captured by the caller; invoking the instance inside composition draws
 * the section, so it can be called like a composable function.
 */
internal class TaskScreenSubtaskContent(
    private val type: KcType,
    private val colors: KcColors,
    private val subDone: Int,
    private val current: TaskItem,
    private val subtasks: MutableState<List<TaskItem>>,
    private val showSubtaskEditor: MutableState<Boolean>,
    private val view: View,
    private val scope: CoroutineScope,
    private val api: TaskApi,
    private val nav: AppNav,
    private val actionError: MutableState<String?>,
    private val tick: MutableIntState,
    private val optimisticDone: MutableState<Boolean?>,
) {
    @Composable
    operator fun invoke() {
        Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 6.dp).heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("子任务", color = colors.muted, style = type.group)
            // The count appears only when subtasks exist; subDone comes precomputed from the
            // caller, so with 2 of 5 done it shows "2 / 5".
            if (subtasks.value.isNotEmpty()) Text("  $subDone / ${subtasks.value.size}", color = colors.subtle, style = type.caption)
            Box(Modifier.weight(1f))
            // The create button needs both edit rights and a null parentId, so it never appears on
            // a task that is itself a subtask.
            if (current.canEdit && current.parentId == null) Row(
                Modifier.clip(RoundedCornerShape(10.dp)).clickable { showSubtaskEditor.value = true }.padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                KcIcon(KcIcons.plus, tint = colors.accent, size = 16.dp)
                Text("新建子任务", modifier = Modifier.padding(start = 4.dp), color = colors.accent, style = type.secondary)
            }
        }
        if (subtasks.value.isEmpty()) Text("暂无子任务", modifier = Modifier.padding(start = 14.dp, bottom = 14.dp), color = colors.subtle, style = type.secondary)
        subtasks.value.forEach { item ->
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                // The circle takes its colour from the subtask's priority, and its click lambda
                // runs the completion request.
                CompleteCircle(item.completed, priorityOf(item.priority).color, {
                    // The haptic follows the direction of the change: confirm when an open subtask
                    // is being completed, tick when a completed one is being reopened.
                    if (!item.completed) Haptics.confirm(view) else Haptics.tick(view)
                    runTaskAction(scope, actionError, tick, view, optimisticDone) { completeSubTask(api, item) }
                }, 20.dp)
                Text(
                    item.title,
                    modifier = Modifier.weight(1f).clickable { nav.go(TaskRoute(item.label)) }.padding(end = 14.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = type.body,
                    color = if (item.completed) colors.subtle else colors.text,
                    textDecoration = if (item.completed) TextDecoration.LineThrough else null,
                )
            }
        }
    }
}

/**
 * Runs a task action in [scope]: success clears [actionError] and bumps [tick] so the detail
 * reloads; failure shows the error, drops the optimistic done flag and buzzes.
 */
internal fun runTaskAction(
    scope: CoroutineScope,
    actionError: MutableState<String?>,
    tick: MutableIntState,
    view: View,
    optimisticDone: MutableState<Boolean?>,
    block: suspend () -> Unit,
) {
    scope.launch {
        runCatching { block() }
            .onSuccess {
                actionError.value = null
                // The tick is incremented, not set to a fixed value, so every success produces a
                // new value for readers keyed on it, even after repeated actions.
                tick.intValue++
            }
            .onFailure {
                // The failure is shown through userMessage, and the optimistic flag is reset so
                // the UI stops assuming the action went through.
                actionError.value = it.userMessage()
                optimisticDone.value = null
                Haptics.reject(view)
            }
    }
}

/*
 * Draws one task as a rounded card with a round done toggle at its left. TaskCard works out the
 * shown done state, which is a pending optimistic flag if there is one and the task's status
 * otherwise. It hands that state to CompleteCircle, whose tap goes to onToggle; a tap elsewhere on
 * the card goes to onOpen, and a long press goes to onLongClick when one is given. Subtask counts
 * come from the caller's pair or else the task's own fields. Nothing is stored here: the caller
 * owns the optimistic flags and the counts.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

/**
 * The done circle of a task row: a ring in the priority [color] while open, a green disc with a
 * check once [completed]. The touch area is 44dp whatever the drawn [size].
 */
@Composable
fun CompleteCircle(completed: Boolean, color: Color, onClick: () -> Unit, size: Dp = 22.dp) {
    // The clip comes before clickable so the press ripple stays inside the 44dp circle rather than
    // filling a square.
    Box(
        Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // When completed, the fill and the border are both green, so the ring reads as a solid
        // disc; when open, the fill is transparent and only the 1.5dp border shows the priority
        // color.
        Box(
            Modifier
                .size(size)
                .clip(CircleShape)
                .background(if (completed) doneGreen else Color.Transparent)
                .border(1.5.dp, if (completed) doneGreen else color, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The check scales with the circle: the default 22dp gives a check of about 14dp.
            if (completed) KcIcon(KcIcons.check, Color.White, size = size * 0.64f)
        }
    }
}

/**
 * A task on the list, board and dashboard: done circle, title, number, priority, subtask count
 * ([subtaskCount] is done to total), due label and up to three assignees. [optimistic] is a done
 * flag not yet confirmed by the server and wins over the task's own status.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TaskCard(
    task: TaskItem,
    subtaskCount: Pair<Int, Int>?,
    optimistic: Boolean?,
    onToggle: (TaskItem) -> Unit,
    onOpen: (TaskItem) -> Unit,
    onLongClick: ((TaskItem) -> Unit)? = null,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // A non-null optimistic value wins even over the server's status: optimistic = false on a task
    // whose status is "completed" draws it as open.
    val done = optimistic ?: task.completed
    val priority = priorityOf(task.priority)
    // The same interaction source drives pressScale and the click, and indication is null, so the
    // scale is the only press feedback.
    val interaction = rememberInteraction()
    Row(
        Modifier
            .fillMaxWidth()
            .pressScale(interaction)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.panel)
            .border(1.dp, colors.border, RoundedCornerShape(12.dp))
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                onLongClick = onLongClick?.let { { it(task) } },
                onClick = { onOpen(task) },
            )
            .padding(end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The circle's own clickable sits inside the card's, so a tap on it toggles the task
        // instead of opening it.
        CompleteCircle(done, priority.color, { onToggle(task) })
        Column(
            Modifier.weight(1f).padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                task.title,
                color = if (done) colors.subtle else colors.text,
                style = type.rowTitle,
                textDecoration = if (done) TextDecoration.LineThrough else null,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(task.label, color = colors.subtle, style = type.caption)
                if (task.priority != "normal") Tag(priority.code, priority.color)
                // A caller pair of (1, 3) shows 1/3; with null the server's subtaskDone and
                // subtaskTotal are used instead, and a total of 0 hides the text.
                val (subDone, subTotal) = subtaskCount ?: (task.subtaskDone to task.subtaskTotal)
                if (subTotal > 0) Text("子任务 $subDone/$subTotal", color = colors.muted, style = type.caption)
                task.dueAt?.let {
                    // An overdue label turns red only while the task is not done, so a completed
                    // late task keeps the muted color.
                    Text(
                        dueLabel(it),
                        color = if (!done && isOverdue(task)) colors.danger else colors.muted,
                        style = type.caption,
                        maxLines = 1,
                    )
                }
            }
        }
        // At most three assignee avatars are drawn; any further assignees are left out with no
        // overflow marker.
        task.assignees.take(3).forEach { user ->
            Avatar(user.avatarUrl, user.displayName, user.id, 24.dp)
        }
    }
}

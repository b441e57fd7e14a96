package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

/** Details — a labelled property row: muted label + right-aligned value (name/link/etc),
 *  and a trailing chevron when [enabled]. */
@Composable
private fun PropertyRow(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val c = KcTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = KcTheme.type.body, color = c.muted,
            modifier = Modifier.padding(end = 16.dp))
        // The weight takes all width left after the label, so the value is right-aligned and the
        // chevron stays at the row's end however short the value is.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
        ) { content() }
        // The chevron uses the same flag that enables the click, so it appears only when tapping
        // the row does something.
        if (enabled) KcIcon(KcIcons.chevron, tint = c.subtle, size = 16.dp,
            modifier = Modifier.padding(start = 6.dp))
    }
}

/** Compact avatars + names for a list of users ("无" when empty, truncates with "等 N 人"). */
@Composable
private fun AvatarsValue(users: List<User>) {
    val c = KcTheme.colors
    when {
        users.isEmpty() -> Text("无", style = KcTheme.type.body, color = c.subtle)
        else -> {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // At most two avatars are drawn, matching the two names in the text.
                users.take(2).forEach { u -> Avatar(u.avatarUrl, u.displayName, u.id, size = 24.dp) }
                val text = when {
                    // With three or more users, only the first two names are shown. N is the full
                    // count, not the remainder: A, B, C gives "A、B 等 3 人".
                    users.size <= 2 -> users.joinToString("、") { it.displayName }
                    else -> users.take(2).joinToString("、") { it.displayName } + " 等 ${users.size} 人"
                }
                // A single line with ellipsis stops long names from wrapping and making the row
                // taller.
                Text(text, style = KcTheme.type.body, color = c.text, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Each setter below only assigns the value to the given state holder. Composables reading that
 * state recompose on the change.
 */
private fun setTaskItem(s: MutableState<TaskItem?>, v: TaskItem?) { s.value = v }

private fun setComments(s: MutableState<List<TaskComment>>, v: List<TaskComment>) { s.value = v }

private fun setActivities(s: MutableState<List<TaskActivity>>, v: List<TaskActivity>) { s.value = v }

private fun setTaskItems(s: MutableState<List<TaskItem>>, v: List<TaskItem>) { s.value = v }

private fun setUsers(s: MutableState<List<User>>, v: List<User>) { s.value = v }

private fun setGroupDefs(s: MutableState<List<TaskGroupDef>>, v: List<TaskGroupDef>) { s.value = v }

private fun setText(s: MutableState<String>, v: String) { s.value = v }

private fun setQuery(s: MutableState<String>, v: String) { s.value = v }

private fun setIndex(s: MutableIntState, v: Int) { s.value = v }

private fun setFilter(s: MutableState<String>, v: String) { s.value = v }

private fun setSearch(s: MutableState<String>, v: String) { s.value = v }

private fun setDescription(s: MutableState<String>, v: String) { s.value = v }

private fun setFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }

@Suppress("unused")
private fun colorValue(s: State<Color>): Color = s.value

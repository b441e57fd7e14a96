/*
 * Provides the task-group controls: a round "⋯" button that opens a dropdown with rename and
 * delete actions, and a dialog for entering a group name. The menu keeps its own open flag and
 * always collapses before calling either action. The dialog keeps the typed text, a saving flag
 * and an error message in local state. It runs the suspending save in a coroutine tied to the
 * composition and shows any message the save returns.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

import kotlinx.coroutines.launch

/** "⋯" operations menu for a group: rename or delete. */
@Composable
internal fun GroupMenu(onRename: () -> Unit, onDelete: () -> Unit) {
    val colors = KcTheme.colors
    var open by remember { mutableStateOf(false) }
    Box {
        Box(
            Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable { open = true },
            contentAlignment = Alignment.Center,
        ) {
            KcIcon(KcIcons.more, tint = colors.muted, size = 18.dp, contentDescription = "分组操作")
        }
        // Dismissing by tapping outside only closes the menu, and neither callback runs.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(
                text = { Text("重命名") },
                onClick = { open = false; onRename() },
            )
            DropdownMenuItem(
                text = { Text("删除", color = colors.danger) },
                onClick = { open = false; onDelete() },
            )
        }
    }
}

/**
 * Input is cut at entry, so pasting 35 characters keeps only the first 30.
 */
private const val GROUP_NAME_MAX = 30

/** Name dialog for a group. [onSave] returns an error message to show, or null on success. */
@Composable
internal fun GroupNameDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onSave: suspend (String) -> String?,
) {
    var name by remember { mutableStateOf(initial) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The trimmed text is both validated and passed to onSave, so "  本周 " is saved as "本周".
    val clean = name.trim()
    DialogCard(onDismiss = onDismiss, title = title) {
        PlainField(
            value = name,
            onValueChange = { name = it.take(GROUP_NAME_MAX) },
            placeholder = "分组名称，比如「本周」「设计」",
        )
        // This line is empty until a save fails, and each new attempt clears it first.
        error?.let { Text(it, color = KcTheme.colors.danger, style = KcTheme.type.secondary) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SoftButton("取消", onDismiss, modifier = Modifier.weight(1f))
            PrimaryButton(
                text = if (saving) "保存中…" else "保存",
                onClick = {
                    saving = true; error = null
                    scope.launch { error = onSave(clean); saving = false }
                },
                enabled = !saving && clean.isNotEmpty() && clean != initial.trim(),
                modifier = Modifier.weight(1f),
            )
        }
    }
}

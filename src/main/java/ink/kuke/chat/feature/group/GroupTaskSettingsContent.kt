/*
 * Shows a row for choosing who may create tasks, as a two-option segmented control bound to
 * detail.taskCreationPermission. Choosing an option sends that option's key to the settings
 * endpoint through model.patch, and a toast appears if the callback reports an error.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.settings.Segmented
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
internal fun GroupTaskSettingsContent(
    colors: KcColors,
    detail: GroupDetail,
    model: GroupModel,
    context: Context,
) {
    Row(Modifier.fillMaxWidth().padding(start = 58.dp, end = 16.dp, bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("谁可以创建任务", Modifier.weight(1f), color = colors.text, style = KcTheme.type.secondary)
        // Each pair is a server key and its label. The list order fixes segment indices, so
        // onSelect looks up the key by the same index.
        val options = listOf("members" to "全部成员", "admins" to "仅管理员")
        Segmented(
            options.map { it.second },
            options.indexOfFirst { it.first == detail.taskCreationPermission },
            onSelect = { index ->
                val key = options[index].first
                model.patch("/settings", buildJsonObject { put("task_creation_permission", key) }) { error ->
                    if (error != null) toast(context, error)
                }
            },
            modifier = Modifier.width(180.dp),
        )
    }
}

/*
 * Picks one title and hint pair for the empty group files list from the search, open-folder, lock
 * and upload flags, and draws it under an icon.
 */
package ink.kuke.chat.feature.groupfiles

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

// 空态：搜索无结果 / 文件夹为空 / 未解锁 / 还没有文件。
@Composable
internal fun LazyItemScope.GroupFilesEmptyState(
    searching: Boolean, canUpload: Boolean, state: String, folderState: MutableState<GroupFileFolder?>,
    colors: KcColors, type: KcType,
) {
    val inFolder = folderState.value != null
    // Branches are tried in order: searching beats an open folder, which beats the lock state, so
    // a locked group with a folder open shows the empty-folder text.
    val (title, desc) = when {
        searching -> "没有找到相关文件" to "换个关键词试试，搜索会查所有文件夹。"
        inFolder -> "文件夹是空的" to (if (canUpload) "点右上角上传，文件会直接放进这个文件夹。" else "这里还没有文件。")
        // Only the exact string "locked" matches; other states fall to the generic text.
        state == "locked" -> "群文件还没有解锁" to "升级到 Pro 后，所有成员都可以在这里分享文件。"
        else -> "还没有文件" to (if (canUpload) "点右上角的上传按钮，把文件分享给群成员。" else "这里还没有文件。")
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon follows only the searching flag, so every other case shows the folder icon.
        KcIcon(if (searching) KcIcons.search else KcIcons.folder, colors.subtle, size = 36.dp)
        Text(title, color = colors.text, style = type.rowTitle, modifier = Modifier.padding(top = 10.dp))
        Text(desc, color = colors.muted, style = type.caption,
            modifier = Modifier.padding(start = 32.dp, top = 4.dp, end = 32.dp))
    }
}

/*
 * Renders the body of a move-file sheet inside the caller's column: the file name, an optional
 * explanation, then a scrollable list of destinations. Picking a row calls onPick with null for
 * the root directory or with the chosen folder, and the caller carries out the move. The root row
 * is always passed true as its enabled flag. Folder rows take folderEnabled, except the file's
 * current folder, which always gets true.
 */
package ink.kuke.chat.feature.groupfiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/** 移动文件时的目标文件夹选择；可带一条说明文案，没有文件夹时给出提示。 */
@Composable
internal fun ColumnScope.MoveSheetContent(
    file: GroupFile,
    type: KcType,
    colors: KcColors,
    folders: List<GroupFileFolder>,
    folderEnabled: Boolean,
    reason: String?,
    onPick: (GroupFileFolder?) -> Unit,
) {
    // Shows the file name in corner brackets, cut to one line with an ellipsis.
    Text(
        "「${file.name}」",
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 8.dp),
        color = colors.muted,
        style = type.caption,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    // The explanation panel appears only when reason is non-null, so an empty string still draws
    // an empty rounded panel.
    if (reason != null) {
        Text(
            reason,
            modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 8.dp).fillMaxWidth()
                .clip(RoundedCornerShape(12.dp)).background(colors.panelMuted).padding(horizontal = 12.dp, vertical = 10.dp),
            color = colors.muted,
            style = type.caption,
        )
    }
    // 目标直接列出，整列可滚动。
    Column(
        Modifier.verticalScroll(rememberScrollState()),
    ) {
        // The fourth argument is true when file.folderId is null, meaning the file already sits at
        // root. The fifth is always true, so root stays offered even when folderEnabled is false.
        MoveTarget("根目录", null, KcIcons.home, file.folderId == null, true) { onPick(null) }
        // Example: folderEnabled is false and the file is in folder 3, with folders 3 and 5
        // listed. Folder 3 gets true for both flags, and folder 5 gets false for both.
        folders.forEach { folder ->
            MoveTarget(
                folder.name,
                "${folder.fileCount} 个文件",
                KcIcons.folder,
                file.folderId == folder.id,
                folderEnabled || file.folderId == folder.id,
            ) { onPick(folder) }
        }
        // The hint is placed after the root row, so root is still offered when the list has no
        // folders.
        if (folders.isEmpty()) {
            Text(
                "还没有文件夹。回到根目录，点右上角的加号新建一个。",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                color = colors.subtle,
                style = type.caption,
            )
        }
        // Adds 8dp of empty space at the end of the scrolling content.
        Box(Modifier.height(8.dp))
    }
}

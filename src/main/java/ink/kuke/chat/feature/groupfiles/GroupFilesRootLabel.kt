/*
 * Draws the small caption header for the root-directory file group, indented and spaced from
 * above.
 */
package ink.kuke.chat.feature.groupfiles

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * Takes only theme values, so the label never changes with list state.
 */
@Composable
internal fun LazyItemScope.GroupFilesRootLabel(type: KcType, colors: KcColors) {
    // 根目录文件分组头（caption 小灰）。
    Text("根目录文件", color = colors.subtle, style = type.caption,
        modifier = Modifier.padding(start = 4.dp, top = 6.dp))
}

/*
 * Shows a full-width, padded loading caption as one lazy list item.
 */
package ink.kuke.chat.feature.groupfiles

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

// loading 文本。
@Composable
internal fun LazyItemScope.GroupFilesLoadingText(type: KcType, colors: KcColors) {
    // Fixed text in the subtle color and caption style; it takes no state, so it looks the same
    // wherever it is placed.
    Text("加载中…", color = colors.subtle, style = type.caption,
        modifier = Modifier.fillMaxWidth().padding(8.dp))
}

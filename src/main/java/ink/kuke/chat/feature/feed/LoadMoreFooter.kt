/*
 * Renders a full-width 44dp footer under a post list. It shows a caption while more posts load, or
 * an end-of-list caption once hasMore is false.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

/** 列表底部的加载指示：加载更多中 / 已无更多。 */
@Composable
private fun LoadMoreFooter(list: PostList, colors: KcColors) {
    Box(
        Modifier.fillMaxWidth().height(44.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Loading wins when both flags hold. If neither holds, the box stays empty but still takes
        // its height.
        when {
            list.loadingMore -> Text("正在加载…", color = colors.subtle, style = KcTheme.type.caption)
            !list.hasMore -> Text("没有更多了", color = colors.subtle, style = KcTheme.type.caption)
        }
    }
}

/*
 * Draws the paging footer at the end of the post list, choosing its text from the list's
 * loadingMore and hasMore flags.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

/** 列表底部的分页脚：加载中 / 没有更多 / 其余情况留空（仍占 48dp 高度）。 */
@Composable
fun LazyItemScope.PostFeedFooter(list: PostList, colors: KcColors) {
    // The row is always 48dp high, whether or not any text shows.
    Box(modifier = Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.Center) {
        when {
            // This is checked first, so a load in progress shows the loading text even when
            // hasMore is already false.
            list.loadingMore -> Text("正在加载…", color = colors.subtle, style = KcTheme.type.caption)
            !list.hasMore -> Text("没有更多了", color = colors.subtle, style = KcTheme.type.caption)
        }
    }
}

/*
 * Shows the grid's empty-state text as a muted caption padded by 8.dp, using the type and colors
 * passed in rather than reading KcTheme.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/** Empty-state cell shown when there are no stickers yet. */
internal class StickerManagerEmptyCaption(
    private val type: KcType,
    private val colors: KcColors,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // The text tells the user to tap "Add" to pick from the photo album, or to long-press an
        // image in chat to add it.
        Text(
            "还没有收藏表情。点「添加」从相册选，或长按聊天里的图片添加到表情。",
            color = colors.muted, style = type.caption,
            modifier = Modifier.padding(8.dp),
        )
    }
}

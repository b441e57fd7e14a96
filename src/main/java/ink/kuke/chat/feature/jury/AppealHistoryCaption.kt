/*
 * Renders a fixed grey caption for the appeal history list, padded 4dp horizontally and styled
 * with the theme's subtle color and caption type.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/** 申诉历史列表中的灰色说明文字。 */
@Composable
internal fun LazyItemScope.AppealHistoryCaption(type: KcType, colors: KcColors) {
    // Only the colors and type passed in change its look.
    Text(
        "结果可能被管理员改掉，以申诉人收到的通知为准。",
        modifier = Modifier.padding(horizontal = 4.dp),
        color = colors.subtle,
        style = type.caption,
    )
}

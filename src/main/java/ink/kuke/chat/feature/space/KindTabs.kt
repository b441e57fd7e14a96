/*
 * Draws the three favorites filter pills in one row and reports taps by index. The caller owns the
 * selected index, so the row keeps no state of its own and only reflects the value it is given.
 */
package ink.kuke.chat.feature.space

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/** 收藏的筛选标签；下标与 [FavoritesListContent] 的筛选值一致：0 全部、1 私聊、2 群聊。 */
private val FavoriteKinds = listOf("全部", "私聊", "群聊")

/** 收藏页顶部的分类标签，选中的一格用强调色实底。 */
@Composable
internal fun KindTabs(selected: Int, onSelect: (Int) -> Unit, colors: KcColors, type: KcType) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The index sent to onSelect is the position in FavoriteKinds, so reordering the labels
        // changes which filter each index means. A selected value outside 0..2 highlights no pill.
        FavoriteKinds.forEachIndexed { i, label ->
            val on = i == selected
            Text(
                label,
                Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .background(if (on) colors.accent else colors.panel)
                    .clickable { onSelect(i) }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = if (on) Color.White else colors.text,
                style = type.secondary,
                fontWeight = if (on) FontWeight.W600 else FontWeight.W400,
            )
        }
    }
}

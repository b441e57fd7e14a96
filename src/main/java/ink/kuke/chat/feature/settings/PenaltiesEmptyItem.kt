/*
 * Draws a lazy-list row that stands in for penalty records: a centred shield-check icon above a
 * muted line saying there are no penalty records.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * The LazyItemScope receiver is never used in the body. It only limits callers to lazy list item
 * content.
 */
@Composable
internal fun LazyItemScope.PenaltiesEmptyItem(
    colors: KcColors,
    type: KcType,
) {
    // Full width plus horizontal centring keeps both children in the middle of the row, with 40 dp
    // of space above them.
    Column(
        Modifier.fillMaxWidth().padding(top = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        KcIcon(
        icon = KcIcons.shieldCheck,
        tint = colors.ok,
        size = 32.dp,
        )
        Text(
        text = "没有处罚记录",
        modifier = Modifier.padding(top = 8.dp),
        color = colors.muted,
        style = type.secondary,
        )
    }
}

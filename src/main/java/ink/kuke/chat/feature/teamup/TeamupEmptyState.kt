/*
 * Shows a single full-width placeholder line when the card list is empty, and picks its wording
 * from vm.skill.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

// 卡片列表为空时的占位提示（按是否带 skill 筛选给不同文案）。
@Composable
internal fun LazyItemScope.TeamupEmptyState(
    vm: TeamupViewModel,
    colors: KcColors,
) {
    // A non-null skill means a direction filter is active, so the text refers to that direction.
    // Null gets the general message.
    Text(
        if (vm.skill != null) "这个方向还没有名片，做第一个吧" else "还没有人发布组队名片，做第一个吧",
        Modifier.fillMaxWidth().padding(40.dp),
        color = colors.muted, style = KcTheme.type.secondary
    )
}

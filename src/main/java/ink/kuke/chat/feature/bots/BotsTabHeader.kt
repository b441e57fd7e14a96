/*
 * Draws the group title above the bot rows, reading the shared tab state so the title follows tab
 * switches.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/** 列表分组标题 */
internal class BotsTabHeader(
    private val type: KcType,
    private val colors: KcColors,
    private val tab: MutableState<BotsTab>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only Square gets the public-bots title, and every other tab value shows the
        // created-by-me title.
        Text(
            if (tab.value == BotsTab.Square) "公开的机器人" else "我创建的",
            Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
            colors.muted,
            style = type.group,
        )
    }
}

/*
 * Renders a bordered card, at least 160 by 120 dp, with a plus icon above a muted caption that
 * calls onCreateGroup when tapped. One interaction source is shared between the press-scale
 * modifier and the click handler.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

/**
 * 添加分组卡（描边 + "＋ 新建分组"），按下时缩放；
 * 命中面 160×120+。
 */
class TaskBoardAddGroupCard(
    private val colors: KcColors,
    private val onCreateGroup: () -> Unit,
) {
    /**
     * Declared as an operator extension on LazyItemScope, so inside a list item's content an
     * instance can be called directly like a function.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The same object goes to pressScale and to clickable, so pressScale can react to the
        // presses that clickable reports.
        val interaction = rememberInteraction()
        // Padding comes last in the chain, so the clickable area is the whole card and not just
        // the icon and text. Clip and border share the 14 dp shape so their corners line up.
        // indication = null turns off the default ripple.
        Column(
            modifier = Modifier
                .width(160.dp)
                .heightIn(min = 120.dp)
                .pressScale(interaction)
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, colors.borderStrong, RoundedCornerShape(14.dp))
                .clickable(
                    indication = null,
                    interactionSource = interaction,
                    onClick = onCreateGroup,
                )
                .padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Icon and caption both use colors.muted so the card reads as secondary to real group
            // cards.
            KcIcon(KcIcons.plus, colors.muted, size = 22.dp)
            // The 6 dp top padding is the only gap between icon and caption.
            Text(
                text = "新建分组",
                color = colors.muted,
                style = KcTheme.type.secondary,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

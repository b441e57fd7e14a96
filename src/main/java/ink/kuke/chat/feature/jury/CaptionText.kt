/*
 * Shows one fixed explanatory caption as a lazy-list item, styled with the theme's muted color and
 * caption type.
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

/** 判例列表里的说明文字。 */
@Composable
internal fun LazyItemScope.CaptionText(type: KcType, colors: KcColors) {
    // The wording is hard-coded, so every list that places this item shows the same text with the
    // same small padding.
    Text(
        "判例从已经定案的案件里挑出来，用一段裁判要旨说明一类情况该怎么判，给之后的评审对尺度用。",
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        color = colors.muted,
        style = type.caption,
    )
}

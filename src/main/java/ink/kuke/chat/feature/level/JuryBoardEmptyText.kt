/*
 * Draws the placeholder row for an empty list as a single centered, muted line of text sitting 64
 * dp below the top. Its look comes from the injected type and color tokens, and the invoke
 * operator lets an instance be called like an item content block.
 */
package ink.kuke.chat.feature.level

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

class JuryBoardEmptyText(
    private val type: KcType,
    private val colors: KcColors,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Full width is needed so that TextAlign.Center centers the text across the whole row, not
        // just within the text's own width.
        Text(
            "本期还没有人上榜",
            Modifier.fillMaxWidth().padding(top = 64.dp),
            color = colors.muted,
            textAlign = TextAlign.Center,
            style = type.secondary,
        )
    }
}

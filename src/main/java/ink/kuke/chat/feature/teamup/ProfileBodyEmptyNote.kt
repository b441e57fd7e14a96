/*
 * Draws the placeholder shown as a single lazy list item, a full-width text note in the muted
 * color and secondary style on the panel background.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

internal class ProfileBodyEmptyNote(
    private val type: KcType,
    private val colors: KcColors,
) {
    @Composable
    fun LazyItemScope.Note() {
        // Background is applied before padding, so the panel color fills the whole 28dp padded
        // area and the text sits inset within it; swapping the two would leave the padding
        // unpainted.
        Text(
            "还没有留言，来抢沙发",
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(colors.panel)
                    .padding(28.dp),
            color = colors.muted,
            style = type.secondary,
        )
    }
}

/*
 * Builds the font-scale row from three parts: a muted leading "A", a five-segment control and a
 * trailing "A". The stored fontIndex marks the selected segment. A tap writes the tapped index
 * straight back as the new fontIndex.
 */
package ink.kuke.chat.feature.appearance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

/** Slot for the font-scale row: a small "A" before and a large "A" after the
 *  5-step segmented control. */
internal class FontScaleRow(
    private val colors: KcColors,
    private val store: AppearanceStore,
    private val appearance: State<Appearance>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("A", Modifier.padding(end = 4.dp), color = colors.muted, style = KcTheme.type.caption)
        // There is one label per index, so a tap can only write 0 to 4 into fontIndex.
        val labels = listOf("小", "较小", "标准", "稍大", "大")
        val selected = appearance.value.fontIndex
        MiniSegmented(labels, selected, selectedBold = true, onSelect = { i ->
            store.update { a -> a.copy(fontIndex = i) }
        })
        // This "A" uses a fixed 17sp size instead of a theme style, unlike the leading "A".
        Text("A", Modifier.padding(start = 4.dp), color = colors.muted, fontSize = 17.sp)
    }
}

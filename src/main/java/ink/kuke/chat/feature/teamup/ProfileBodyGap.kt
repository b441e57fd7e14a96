/*
 * Supplies a spacer for the profile lazy list; as a LazyItemScope extension it is emitted from
 * inside a list item.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors

/**
 * 一条 20dp 高、面板底色的留白。
 */
internal class ProfileBodyGap(
    private val colors: KcColors,
) {
    @Composable
    fun LazyItemScope.Gap() {
        // Width fills the item and only the height is fixed, so the gap spans the full row.
        Box(Modifier.fillMaxWidth().height(20.dp).background(colors.panel))
    }
}

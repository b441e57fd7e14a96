/*
 * Shows a full-width loading caption with 12 dp padding in the subtle theme color. It can be
 * invoked as a lazy list item, but the scope argument is never used.
 */
package ink.kuke.chat.feature.groupplus

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

internal class FeaturedLoadingItem(
    private val type: KcType,
    private val colors: KcColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text("加载中…", Modifier.fillMaxWidth().padding(12.dp), color = colors.subtle, style = type.caption)
    }
}

/*
 * Lazy-list placeholder item that shows fixed loading text in the muted secondary style.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/** Placeholder text while the author's recent posts are loading. */
internal class PostsLoadingLabel(private val type: KcType, private val colors: KcColors) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Padding is 16dp on every side. The text reads no state and has no progress indicator, so
        // it only goes away when the caller stops emitting this item.
        Text("正在加载动态…", color = colors.muted, style = type.secondary, modifier = Modifier.padding(16.dp))
    }
}

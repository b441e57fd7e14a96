/*
 * Adds a single list row saying no posts exist, with one wording for the viewer's own profile when
 * isSelf is true and another for someone else's.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

internal fun LazyListScope.emptyPostsItem(
    isSelf: Boolean,
    type: KcType,
    colors: KcColors,
) {
    item {
        Text(
            if (isSelf) {
                "你还没有发布过动态"
            } else {
                "TA 还没有发布过动态"
            },
            modifier = Modifier.padding(16.dp),
            color = colors.muted,
            style = type.secondary,
        )
    }
}

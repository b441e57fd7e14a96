/*
 * Renders one full-width caption row with a loading message, colored with the supplied palette's
 * subtle color.
 */
package ink.kuke.chat.feature.group

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

/** 加载中指示行。 */
private class MembersLoadingItem(
    private val colors: KcColors,
) {
    @Composable
    fun Content(item: LazyItemScope) {
        // The 12dp padding on all sides sets the row's height. The style comes from the theme, the
        // color from the captured palette.
        Text(
            "加载中…",
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            style = KcTheme.type.caption,
            color = colors.subtle,
        )
    }
}

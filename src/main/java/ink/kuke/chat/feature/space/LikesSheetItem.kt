/*
 * Renders one row of a likes list: a 40dp avatar, the user's display name on one line, and a pill
 * when the like is marked today. Tapping anywhere on the row opens that user by id.
 */
package ink.kuke.chat.feature.space

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.settings.Pill
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

@Composable
private fun LikesSheetItem(
    scope: LazyItemScope,
    index: Int,
    items: List<LikeItem>,
    onOpenUser: (Long) -> Unit,
    type: KcType,
    colors: KcColors,
) = with(scope) {
    // Index must be within items; an out-of-range index throws.
    val like = items[index]
    // The row fills the width and is at least 56dp tall, so the whole area is the tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable { onOpenUser(like.user.id) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(like.user.avatarUrl, like.user.displayName, like.user.id, 40.dp)
        // Weight 1f gives the name the space left after the avatar and pill, so a long name is cut
        // at one line instead of pushing the pill out.
        Text(
            like.user.displayName,
            style = type.rowTitle,
            color = colors.text,
            maxLines = 1,
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
        )
        // The pill label is the fixed text 今天 in the accent color.
        if (like.today) Pill("今天", colors.accent)
    }
}

/*
 * Renders one row of a lazy list of post likes, chosen by index from the items list given to the
 * constructor. The caller supplies the navigation, colors and type styles once, and Content is
 * called per index from inside a lazy list item. Tapping the row sends navigation to that user's
 * route.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/** One row of the post likes list: avatar, name, like time and a heart; tapping opens the user. */
class PostLikeItemContent(
    private val items: List<PostLike>,
    private val nav: AppNav,
    private val colors: KcColors,
    private val type: KcType,
) {

    /**
     * The LazyItemScope parameter is not used in the body.
     */
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The index must be within items; an out-of-range index throws.
        val like = items[index]
        val user = like.user
        // Falls back to a label built from the id when the user or its display name is null;
        // userId 42 gives "用户 42".
        val displayName = user?.displayName ?: "用户 ${like.userId}"
        // Because tap comes before padding, the tap area covers the whole row including its
        // padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .tap(scale = 0.99f) { nav.go(UserRoute(like.userId)) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(user?.avatarUrl, displayName, like.userId, 42.dp)
            // weight(1f) gives the text column the width left after the avatar and icon, which
            // keeps the heart at the far end of the row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = displayName,
                    color = colors.text,
                    style = type.rowTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = postTime(like.createdAt) + " 赞了",
                    color = colors.subtle,
                    style = type.caption,
                )
            }
            // The heart uses the danger color at 70 percent alpha.
            KcIcon(
                icon = KcIcons.heart,
                size = 16.dp,
                tint = colors.danger.copy(alpha = 0.7f),
            )
        }
    }
}

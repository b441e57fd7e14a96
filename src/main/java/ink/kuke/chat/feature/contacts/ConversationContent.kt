/*
 * Adds one tappable row per conversation to a lazy list, showing an avatar, a one-line name and
 * the member count. Tapping a row opens that conversation's chat route. Keys come from the
 * conversation id, which lets animateItem animate insertions, removals and moves.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.ChatRoute
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * Extension on LazyListScope, so it is called inside a lazy list's content block; an empty list
 * adds nothing.
 */
internal fun LazyListScope.conversationContent(
    items: List<Conversation>,
    nav: AppNav,
    type: KcType,
    colors: KcColors,
) {
    // Keys must be unique across the whole lazy list, so two conversations sharing an id make
    // Compose throw.
    items(
        items = items,
        key = { it.id },
    ) { conv ->
        Row(
            Modifier
                .animateItem()
                .fillMaxWidth()
                .clickable { nav.go(ChatRoute(conv.id)) }
                .padding(horizontal = 16.dp)
                .height(64.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The row's clickable comes before padding, so the 16dp side insets are tappable too.
            Avatar(url = conv.avatarUrl, name = conv.name(), seed = conv.id, size = 44.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text all width left after the 44dp avatar and 12dp spacer, so
            // long names are ellipsized.
            Column(Modifier.weight(1f)) {
                Text(
                    conv.name(),
                    style = type.rowTitle,
                    color = colors.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text("${conv.memberCount} 名成员",
                    style = type.caption,
                    color = colors.muted,
                )
            }
        }
    }
}

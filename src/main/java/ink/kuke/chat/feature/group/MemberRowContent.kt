/*
 * Renders one row of a lazy group member list: avatar, name with role and title tags, an optional
 * level and muted subtitle, and a remove action for managers. The list, callbacks and shared
 * removing state are held once, and invoke is called per index inside a LazyItemScope. Tapping the
 * row sends bots to openBot and everyone else to onMemberClick.
 */
package ink.kuke.chat.feature.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.chat.MemberLite
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

internal class MemberRowContent(
    private val items: List<MemberLite>,
    private val openBot: (MemberLite) -> Unit,
    private val onMemberClick: (MemberLite) -> Unit,
    private val manager: Boolean,
    private val myId: Long?,
    private val colors: KcColors,
    private val removing: MutableState<MemberLite?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be a valid position in items, or this throws.
        val lite = items[index]
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .clickable(
                        onClick =
                            remember(lite, openBot, onMemberClick) {
                                { if (lite.isBot) openBot(lite) else onMemberClick(lite) }
                            },
                    )
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(url = lite.avatarUrl, name = lite.name, seed = lite.userId, size = 44.dp)
            Column(
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = lite.name,
                        modifier = Modifier.weight(1f, false),
                        color = colors.text,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = KcTheme.type.rowTitle,
                    )
                    // Owner wins over admin, so a member flagged as both shows one tag; a custom
                    // title tag can still follow.
                    when {
                        lite.isOwner -> RoleTag("群主", colors.warn)
                        lite.isAdmin -> RoleTag("管理员", colors.accent)
                    }
                    lite.title?.let { RoleTag(it, colors.ok) }
                }
                // Example: level 3 and muted give "LV3 · " plus the muted label; with neither, the
                // string is empty and no caption is drawn.
                val subtitle =
                    listOfNotNull(
                        lite.level?.let { "LV$it" },
                        if (lite.muted) "已禁言" else null,
                    ).joinToString(" · ")
                if (subtitle.isNotEmpty()) {
                    Text(
                        text = subtitle,
                        color = colors.muted,
                        style = KcTheme.type.caption,
                    )
                }
            }
            // Shown only to managers and never on the owner's row; the viewer's own row is also
            // skipped, but only when myId is known.
            if (manager && !lite.isOwner) {
                if (myId == null || lite.userId != myId) {
                    Text(
                        text = "移除",
                        modifier =
                            Modifier
                                .clickable(onClick = remember(lite) { RemoveMemberAction(lite, removing) })
                                .padding(8.dp),
                        color = colors.danger,
                        style = KcTheme.type.secondary,
                    )
                }
            }
        }
    }
}

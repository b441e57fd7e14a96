/*
 * Renders a reaction's detail view: a horizontally scrolling row of emoji chips with their counts,
 * then the users behind the current reaction. Tapping a chip only writes its emoji into the shared
 * `selected` state. The caller must react to that state and pass back a matching `current`,
 * because the chip highlight and the user list read `current` alone. When no users are loaded, a
 * count summary replaces the list. When only some are loaded, a footer reports how many are
 * missing.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.Reaction
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

/**
 * Declared on ColumnScope so the user list can take a weight from the enclosing column.
 */
@Composable
private fun ColumnScope.KcSheetContent(
    current: Reaction,
    colors: KcColors,
    reactions: List<Reaction>,
    selected: MutableState<String>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        reactions.forEach { reaction ->
            val active = reaction.emoji == current.emoji
            Text(
                "${reaction.emoji} ${reaction.count}",
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (active) colors.fill.copy(alpha = 0.08f) else colors.panel)
                    .border(1.dp, if (active) colors.borderStrong else colors.border, RoundedCornerShape(999.dp))
                    .clickable {
                        // Only the emoji string is stored; nothing in this function reads
                        // `selected` back.
                        selected.value = reaction.emoji
                    }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (active) colors.text else colors.muted,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                style = KcTheme.type.body
            )
        }
    }
    Spacer(Modifier.height(8.dp))

    val loaded = current.users
    // With an empty user list, only the total is shown, e.g. count 5 and no users gives "5 人回应了"
    // plus the emoji.
    if (loaded.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 32.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "${current.count} 人回应了 ${current.emoji}",
                color = colors.muted,
                style = KcTheme.type.body
            )
        }
    } else {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
        ) {
            // User ids serve as list keys and must be unique within `loaded`, since LazyColumn
            // rejects duplicate keys.
            items(loaded.size, key = { loaded[it].id }) { index ->
                ReactionUsersSheetItem(loaded, colors, index)
            }
            // Only part of the users is loaded; show a footer for the rest
            if (current.count > loaded.size) {
                // Shown only when count exceeds the loaded size, so the footer's difference is
                // always positive, e.g. count 12 with 5 loaded shows 7.
                item { ReactionUsersSheetRemainder(current, loaded, colors) }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
}

/** 回应过的一位用户：头像 + 名字。 */
@Composable
private fun ReactionUsersSheetItem(users: List<User>, colors: KcColors, index: Int) {
    // The index comes from the `items` range over this same list, so it is always in bounds.
    val user = users[index]
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(user.avatarUrl, user.displayName, user.id, size = 32.dp)
        Text(user.displayName, color = colors.text, style = KcTheme.type.rowTitle, modifier = Modifier.padding(start = 12.dp))
    }
}

/** 只拉到了一部分人时，列表底下说明还有多少人没列出来。 */
@Composable
private fun ReactionUsersSheetRemainder(current: Reaction, users: List<User>, colors: KcColors) {
    // The subtraction relies on the caller's `current.count > users.size` check to stay positive.
    Text(
        "还有 ${current.count - users.size} 人",
        color = colors.subtle,
        style = KcTheme.type.caption,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
    )
}

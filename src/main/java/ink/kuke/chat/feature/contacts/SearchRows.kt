/*
 * Builds the user and group rows of the search results. UserRow and GroupRow each assemble a
 * subtitle and a 44dp avatar, then pass everything to SearchRow, which lays out avatar, title
 * column, action and an optional message line. The action's icon, label, busy, enabled and locked
 * state and its callback come from the caller and are passed through unchanged. Only a user row
 * gets a row-wide click, which opens the profile; a group row reacts only through its action.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcTheme

/** A user in the search results; tapping the row opens the profile. */
@Composable
internal fun UserRow(
    user: User,
    actionIcon: ImageVector?,
    actionLabel: String?,
    actionBusy: Boolean,
    actionEnabled: Boolean,
    inlineMessage: String?,
    locked: Boolean,
    onAction: () -> Unit,
) {
    // Read during composition so the click lambda below captures the current navigator.
    val nav = LocalAppNav.current
    // A non-blank bio wins over the bot marker. For username "amy": with a bio "hi" the subtitle
    // is "@amy · hi"; with a blank bio on a bot it is "@amy · 机器人"; otherwise just "@amy".
    val subtitle = "@${user.username}" + when {
        !user.bio.isNullOrBlank() -> " · ${user.bio}"
        user.isBot -> " · 机器人"
        else -> ""
    }
    SearchRow(
        { Avatar(user.avatarUrl, user.displayName, user.id, size = 44.dp) },
        user.displayName, subtitle, actionIcon, actionLabel, actionBusy, actionEnabled, inlineMessage, locked, onAction,
        onClick = { nav.go(UserRoute(user.id)) },
    )
}

/** A group in the search results with its join action. */
@Composable
internal fun GroupRow(
    info: GroupInfo,
    actionIcon: ImageVector?,
    actionLabel: String?,
    actionBusy: Boolean,
    actionEnabled: Boolean,
    inlineMessage: String?,
    locked: Boolean,
    onAction: () -> Unit,
) {
    // The description is added only when it is non-blank. For example, 12 members with a
    // description of "  " gives "12 名成员".
    val subtitle = "${info.memberCount} 名成员" + (info.description?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
    // With a null onClick the row gets no click handler, so only the action icon or button
    // responds.
    SearchRow(
        { Avatar(info.avatarUrl, info.name, info.id, size = 44.dp) },
        info.name, subtitle, actionIcon, actionLabel, actionBusy, actionEnabled, inlineMessage, locked, onAction,
        onClick = null,
    )
}

/**
 * Shared row: a locked row shows its label as plain text; an open one a button that is disabled
 * while busy. The inline message sits under the name column.
 */
@Composable
private fun SearchRow(
    avatar: @Composable () -> Unit,
    title: String,
    subtitle: String,
    actionIcon: ImageVector?,
    actionLabel: String?,
    actionBusy: Boolean,
    actionEnabled: Boolean,
    inlineMessage: String?,
    locked: Boolean,
    onAction: () -> Unit,
    onClick: (() -> Unit)?,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Column(Modifier.fillMaxWidth().background(colors.panel)) {
        // Clickable comes before padding, so the padded area is part of the touch target.
        Row(
            Modifier.fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            avatar()
            Spacer(Modifier.width(12.dp))
            // The weight gives the text column all the leftover width, so the action stays at the
            // end and long text ellipsizes.
            Column(Modifier.weight(1f)) {
                Text(title, style = type.rowTitle, color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(subtitle, style = type.caption, color = colors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The icon is hidden on locked rows. It stays visible but ignores taps while busy or
            // disabled.
            if (actionIcon != null && !locked) {
                Box(
                    Modifier.size(36.dp).clip(CircleShape).clickable(enabled = actionEnabled && !actionBusy, onClick = onAction),
                    contentAlignment = Alignment.Center,
                ) { KcIcon(actionIcon, colors.accent, size = 20.dp) }
            }
            // When both an icon and a label are given, both show, icon first. A locked row shows
            // the label as plain muted text with no click.
            if (actionLabel != null) {
                Spacer(Modifier.width(8.dp))
                if (locked) Text(actionLabel, color = colors.muted, style = type.caption)
                else SmallButton(actionLabel, primary = true, enabled = actionEnabled && !actionBusy, onClick = onAction)
            }
        }
        if (inlineMessage != null) {
            // The 72dp start inset is the 16dp row padding, the 44dp avatar and the 12dp spacer,
            // so the message lines up under the name.
            Text(inlineMessage, style = type.caption, color = colors.muted, modifier = Modifier.padding(start = 72.dp, end = 16.dp, bottom = 8.dp))
        }
    }
}

/*
 * Shows a bot owner's 24dp avatar followed by their display name; when owner is null, the avatar
 * is skipped and the label falls back to the bot's ownerId.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

@Composable
internal fun OwnerAvatarLine(owner: User?, bot: Bot, type: KcType, colors: KcColors) {
    if (owner != null) Avatar(owner.avatarUrl, owner.displayName, owner.id, 24.dp)
    // The start padding is applied even when no avatar precedes the text.
    Text(owner?.displayName ?: "用户 ${bot.ownerId}", modifier = Modifier.padding(start = 8.dp), color = colors.text, style = type.body)
}

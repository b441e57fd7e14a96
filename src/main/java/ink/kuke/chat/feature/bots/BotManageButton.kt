/*
 * Shows a 44dp circular "more" button inside a row, but only to the owner of the current bot.
 * Tapping it sets the shared showMore flag to true, and the button only ever sets it to true.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors

internal class BotManageButton(
    private val current: Bot?,
    private val me: User?,
    private val showMore: MutableState<Boolean>,
    private val colors: KcColors,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Nothing is drawn if the bot is null, the signed-in user is null, or the bot's ownerId
        // differs from the user's id, so non-owners get no management entry.
        if (current != null && me != null && current.ownerId == me.id) {
            Box(
                Modifier.size(44.dp).clip(CircleShape).clickable { showMore.value = true },
                contentAlignment = Alignment.Center,
            ) { KcIcon(KcIcons.more, colors.text, size = 22.dp, contentDescription = "管理") }
        }
    }
}

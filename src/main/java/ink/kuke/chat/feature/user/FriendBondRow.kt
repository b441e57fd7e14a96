/*
 * Renders one lazy-list row linking to a friend's bond details. The profile, bond, theme and
 * navigator come in through the constructor, and the composable invoke lays out an icon, title,
 * badge, level text and chevron. A tap anywhere on the row navigates to IntimacyRoute with
 * profile.id. No state is kept, so each composition reads bond.level and bond.levelName directly.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.IntimacyRoute
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/** "我们的友谊" entry — a whole-row tap-through to the intimacy screen for this friend,
 *  showing the friend badge and the bond's level. */
internal class FriendBondRow(
    private val colors: KcColors,
    private val nav: AppNav,
    private val profile: Profile,
    private val type: KcType,
    private val bond: FriendBond,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Modifier order matters here. The top padding comes before background, so the 8dp gap
        // stays outside the panel colour and outside the tap area. The horizontal padding comes
        // after clickable, so the ripple spans the full width while the content is inset 16dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .background(colors.panel)
                .clickable { nav.go(IntimacyRoute(profile.id)) }
                .padding(horizontal = 16.dp)
                .height(56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KcIcon(KcIcons.heartHandshake, tint = colors.unread, size = 22.dp)
            Spacer(Modifier.width(12.dp))
            Text("我们的友谊", color = colors.text, style = type.rowTitle)
            Spacer(Modifier.width(8.dp))
            FriendBadgeMark(profile.id, 18.dp)
            // This weighted spacer takes all the remaining width, which pushes the level text and
            // chevron to the trailing edge.
            Spacer(Modifier.weight(1f))
            // With level 3 this reads "Lv.3 " followed by the bond's levelName.
            Text("Lv.${bond.level} ${bond.levelName}", color = colors.muted, style = type.secondary)
            Spacer(Modifier.width(4.dp))
            KcIcon(KcIcons.chevron, tint = colors.subtle, size = 18.dp)
        }
    }
}

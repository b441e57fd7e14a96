/*
 * Renders a scrolling list of members as tappable rows, each showing an avatar and name; a tap
 * reports that member's id and name through the callback so the caller can use the chosen sender.
 */
package ink.kuke.chat.feature.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.feature.chat.MemberLite
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.theme.KcTheme

/** Lists the members; tapping one hands their id and name to [onPick]. */
@Composable
internal fun SenderPickSheet(
    members: List<MemberLite>,
    onPick: (Long, String) -> Unit,
) {
    val colors = KcTheme.colors
    LazyColumn {
        // Rows are keyed by userId, so each member id must appear only once in the list; duplicate
        // keys make LazyColumn throw.
        items(members, key = { it.userId }) { member ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onPick(member.userId, member.name) }
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(member.avatarUrl, member.name, member.userId, 38.dp)
                // Weight 1f lets the name take the row width left over after the avatar and
                // padding.
                Text(
                    member.name,
                    modifier = Modifier.padding(start = 12.dp).weight(1f),
                    color = colors.text,
                    style = KcTheme.type.rowTitle,
                )
            }
        }
    }
}

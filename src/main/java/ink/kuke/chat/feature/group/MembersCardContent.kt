package ink.kuke.chat.feature.group

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Members card body: a tappable header that opens the full member list, plus a flow grid of
 *  member tiles (bots routed to openBot) and invite/remove tiles. */
internal class MembersCardContent(
    private val model: GroupModel,
    private val detail: GroupDetail,
    private val sub: MutableState<Sub?>,
    private val colors: KcColors,
    private val extras: GroupExtras,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val conversationId: Long,
    private val context: Context,
    private val openBot: (Long) -> Unit,
    private val onMemberClick: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(Modifier.padding(vertical = 12.dp)) {
            // Header row that opens the full member list.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { sub.value = Sub.Members }
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("群成员", Modifier.weight(1f), color = colors.text, style = KcTheme.type.rowTitle)
                // The count comes from detail.memberCount, not from the list, so it can be larger
                // than the number of tiles shown.
                Text("查看全部 ${detail.memberCount} 人", color = colors.muted, style = KcTheme.type.caption)
                KcIcon(KcIcons.chevron, colors.subtle, size = 18.dp)
            }

            // Member grid plus invite / remove tiles.
            val members = model.members?.items.orEmpty().take(if (detail.manager) 8 else 9)
            // Managers get 8 member tiles plus invite and remove, and others get 9 plus invite.
            // Either way that is 10 tiles, which fills two rows of 5.
            FlowRow(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                maxItemsInEachRow = 5,
            ) {
                // Bots open through openBot and everyone else through onMemberClick. Keying on
                // member rebuilds the handler when the tile's member changes.
                members.forEach { member ->
                    val onTileClick = remember(member, openBot, onMemberClick) {
                        { if (member.isBot) openBot(member.userId) else onMemberClick(member.userId) }
                    }
                    MemberTile(item = member, onClick = onTileClick)
                }
                // The handler is rebuilt when any of these keys changes. For non-managers, the
                // invite link is fetched and copied inside the launched coroutine.
                val onInvite = remember(detail, extras, scope, graph, conversationId, context) {
                    {
                        // Managers open the invite sheet; other members copy the invite link.
                        if (detail.manager) extras.sheet = GroupExtra.Invite
                        else scope.launch { CopyInviteLink(graph, conversationId, context)() }
                        // Ending with Unit keeps the if/else from being the lambda's result, since
                        // its else branch yields the Job from launch.
                        Unit
                    }
                }
                DashedTile("邀请", KcIcons.plus, onClick = onInvite)
                if (detail.manager) {
                    // Remove opens the same full member list as the header.
                    val onRemove = remember { { sub.value = Sub.Members } }
                    DashedTile("移除", KcIcons.minus, onClick = onRemove)
                }
            }
        }
    }
}

/*
 * Works out whether the text before the cursor is an @-mention query, and draws the composer's
 * popup lists for picking group members or bot slash commands. mentionQueryAt gives the @ position
 * and the query text. MentionPanel takes that query, waits briefly, then fetches members from the
 * conversation API and hands the chosen member to onPick. CommandPanel asks the controller to load
 * bot commands and filters them by the typed prefix. The private row composables each draw one
 * entry and pass the click back to the caller's callback.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.delay
import java.net.URLEncoder

/** 取光标前的 @ 查询：返回 @ 的位置与其后的查询词，不构成查询时返回 null */
internal fun mentionQueryAt(text: String, cursor: Int): Pair<Int, String>? {
    // Cursor must be in 1..length, because at 0 there is nothing before it to scan.
    if (cursor <= 0 || cursor > text.length) return null
    // Searches backward from the character just before the cursor, so the nearest @ wins. For "hi
    // @bo" with cursor 6 this gives at = 3.
    val at = text.lastIndexOf('@', cursor - 1)
    if (at < 0) return null
    // For "a@b" the @ is at 1 and text[0] is a letter, so email-like text opens no panel.
    if (at > 0 && text[at - 1].isLetterOrDigit()) {
        // @ 紧跟在字母或数字之后时不弹出
        return null
    }
    // The query leaves out the @ itself. "hi @bo" with cursor 6 gives "bo" and the result (3,
    // "bo"). A cursor right after the @ gives an empty query.
    val q = text.substring(at + 1, cursor)
    // Whitespace between the @ and the cursor, or more than 20 characters, ends the mention.
    if (q.length > 20 || q.any { it.isWhitespace() }) return null
    return at to q
}

/** @ 引用面板：搜索群成员 + 可选「全体成员」项 */
@Composable
internal fun MentionPanel(controller: ChatController, query: String, allowAll: Boolean, onPick: (MemberLite) -> Unit) {
    val c = KcTheme.colors
    var members by remember { mutableStateOf<List<MemberLite>>(emptyList()) }
    // Keyed on query, so each edit cancels the running fetch and starts over. The 200 ms delay
    // debounces typing, and an empty query fetches at once.
    LaunchedEffect(query) {
        delay(if (query.isEmpty()) 0L else 200)
        val conversationId = controller.conversationId
        // A failed request is swallowed, and members keeps its previous list.
        kotlin.runCatching {
            val body = if (query.isEmpty()) {
                // An empty query lists the first 12 members. Otherwise the URL-encoded query goes
                // to the search endpoint with the same limit.
                controller.graph.api.get("/conversations/$conversationId/members?limit=12&offset=0")
            } else {
                controller.graph.api.get("/conversations/$conversationId/members/search?q=${URLEncoder.encode(query, "UTF-8")}&limit=12")
            }
            parseMemberPage(body).items
        }.onSuccess { it ->
            members = it.filter {
                // Drops the current user from the list. While myId is null, every member is kept.
                val myId = controller.myId
                myId == null || it.userId != myId
            }
        }
    }
    // The all-members row stays while the query is a substring of its label, so "全体" still shows
    // it.
    val showAll = allowAll && ("全体成员".contains(query) || query.isEmpty())
    // With nothing to list, no popup is drawn.
    if (members.isEmpty() && !showAll) return
    var colRoot = Modifier
        .padding(horizontal = 12.dp)
        .fillMaxWidth()
        .shadow(elevation = 6.dp, shape = RoundedCornerShape(14.dp))
        .background(c.raised, RoundedCornerShape(14.dp))
        .heightIn(max = 240.dp)
    Column(
        modifier = colRoot,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LazyColumn {
            if (showAll) item(key = "all") {
                // Picking this row passes a made-up MemberLite with userId -1 and the label as its
                // name.
                MentionAllItem({ onPick(MemberLite(-1L, "全体成员", "", null, "member", null, null, false, null, false)) }, c = c)
            }
            items(members, key = { it.userId }) { member ->
                MentionItemContent(member, onPick, colors = c)
            }
        }
    }
}

/** / 指令菜单：从 bots 拉取，匹配已输入的前缀 */
@Composable
internal fun CommandPanel(controller: ChatController, prefix: String, onPick: (BotCommand) -> Unit) {
    val c = KcTheme.colors
    // Keyed on Unit, so the load runs once each time the panel enters composition.
    LaunchedEffect(Unit) { controller.loadBotCommands() }
    // While the commands are null, the panel draws nothing.
    val cmds = controller.botCommands.value ?: return
    // Prefix match ignores case, so "/He" matches "/help".
    val filtered = cmds.filter { it.command.startsWith(prefix, true) }
    if (filtered.isEmpty()) return
    Column(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .shadow(elevation = 6.dp, shape = RoundedCornerShape(14.dp))
            .background(c.raised, RoundedCornerShape(14.dp))
            .heightIn(max = 240.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LazyColumn {
            // The key joins bot id and command, so the same command offered by two bots stays
            // distinct.
            items(filtered, key = { "${it.botId}${it.command}" }) { cmd ->
                CommandItemContent(cmd, onPick, colors = c)
            }
        }
    }
}

/** 面板里的「@全体成员」一行。 */
@Composable
private fun MentionAllItem(onClick: () -> Unit, c: KcColors) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(28.dp).clip(CircleShape).background(c.accentSoft), contentAlignment = Alignment.Center) {
            Text("@", color = c.accent, style = KcTheme.type.rowTitle)
        }
        Text("全体成员", color = c.text, style = KcTheme.type.rowTitle, modifier = Modifier.padding(start = 10.dp))
    }
}

/** 面板里的一位成员：头像、名字，有群头衔时跟在后面。 */
@Composable
private fun MentionItemContent(member: MemberLite, onPick: (MemberLite) -> Unit, colors: KcColors) {
    Row(
        Modifier.fillMaxWidth().clickable { onPick(member) }.padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(member.avatarUrl, member.name, member.userId, size = 28.dp)
        // weight with fill = false lets a long name shrink and ellipsize, which keeps room for the
        // title after it.
        Text(
            member.name, color = colors.text, style = KcTheme.type.rowTitle, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 10.dp).weight(1f, fill = false),
        )
        member.title?.let { Text(it, color = colors.subtle, style = KcTheme.type.caption, modifier = Modifier.padding(start = 8.dp)) }
    }
}

/** 指令菜单的一条：机器人头像、用法，下面是说明（没有就写机器人名）。 */
@Composable
private fun CommandItemContent(cmd: BotCommand, onPick: (BotCommand) -> Unit, colors: KcColors) {
    Row(
        Modifier.fillMaxWidth().clickable { onPick(cmd) }.padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(cmd.botAvatar, cmd.botName, cmd.botId, size = 28.dp)
        Column(Modifier.padding(start = 10.dp)) {
            Text(cmd.signature, color = colors.text, style = KcTheme.type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank description falls back to the bot's name, so the second line is never empty.
            Text(
                cmd.description.ifBlank { cmd.botName }, color = colors.muted, style = KcTheme.type.caption,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

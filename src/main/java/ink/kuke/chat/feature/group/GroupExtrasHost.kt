/*
 * Shows at most one extra sheet or dialog on the group profile, chosen by the current value of
 * extras.sheet, and every sheet closes by setting that value back to null. A sheet can open
 * another one by assigning extras.sheet: the invite sheet does this for the group card and for
 * forwarding, so the new sheet replaces it rather than stacking on top. The invite and share
 * sheets load their own data and set a busy flag before launching a save, which keeps their send
 * button disabled while the request runs. The leaderboard sheet fetches a whole board for one
 * type, turns it into rows with parseBoard, and draws each row with BoardLine.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.KcConfirm
import ink.kuke.chat.feature.chat.KcSheet
import ink.kuke.chat.feature.chat.KcTextField
import ink.kuke.chat.feature.chat.SheetForm
import ink.kuke.chat.feature.chat.StateText
import ink.kuke.chat.feature.chat.a
import ink.kuke.chat.feature.chat.asArr
import ink.kuke.chat.feature.chat.asObj
import ink.kuke.chat.feature.chat.i
import ink.kuke.chat.feature.chat.l
import ink.kuke.chat.feature.chat.o
import ink.kuke.chat.feature.chat.parseMemberPage
import ink.kuke.chat.feature.chat.s
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.contacts.SocialApi
import ink.kuke.chat.feature.settings.Segmented
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 资料页的附加弹层：按 [GroupExtras.sheet] 显示一个；[onChanged] 在会改变群资料的操作成功后调用。 */
@Composable
fun GroupExtrasHost(extras: GroupExtras, model: GroupModel, onChanged: () -> Unit) {
    val context = LocalContext.current
    // The host is always composed, so work started from a sheet outlives the sheet itself.
    val scope = rememberCoroutineScope()
    // Setting extras.sheet to null takes the active branch below out of composition, so any state
    // remembered inside that branch is lost.
    val close = { extras.sheet = null }
    val detail = model.detail
    when (val sheet = extras.sheet) {
        null -> Unit
        // The field starts from the saved category, or empty when the detail is not loaded yet.
        // The trimmed text is sent as a PATCH to /profile, and say reports the result.
        GroupExtra.Category -> TextEditSheet("群分类", detail?.category.orEmpty(), "例如：学习、游戏、同好", 12, true, close) { t ->
            model.patch("/profile", buildJsonObject { put("category", t) }) { say(context, it) }
        }
        is GroupExtra.Leaderboard -> LeaderboardSheet(extras.graph, extras.conversationId, sheet.type, close)
        // Management is allowed only when the detail has loaded and marks the user as a manager;
        // while detail is null the emoji page opens read-only.
        GroupExtra.Emojis -> GroupEmojiPage(extras.graph, extras.conversationId, detail?.manager == true, close)
        GroupExtra.Checkin -> {
            // Because this is remembered inside the Checkin branch, the note starts empty each
            // time the sheet is reopened.
            val text = remember { mutableStateOf("") }
            KcSheet(close, "签到") {
                // The sheet closes before the check-in starts, so the card's button shows progress
                // instead; the result arrives as a toast.
                SheetForm { CheckinSheetContent({ note -> close(); model.doCheckin(note) { toast(context, it) } }, text) }
            }
        }
        GroupExtra.GameOid -> {
            // The field is seeded once from the current game draft each time the sheet opens.
            val text = remember { mutableStateOf(extras.gameDraft) }
            KcSheet(close, "绑定作品") { SheetForm { GroupExtrasHostContent(context, extras, close, text) } }
        }
        GroupExtra.Invite -> InviteSheet(extras, close, onChanged)
        // While the detail is still null, nothing is drawn, but extras.sheet stays on Share, so
        // the card appears as soon as the detail loads.
        GroupExtra.Share -> if (detail != null) ShareCardSheet(extras.graph, detail, close)
        // Runs once when this branch is entered. It clears the sheet and then hands the work to
        // the host scope, so the share continues after this branch leaves composition.
        GroupExtra.ShareForward -> LaunchedEffect(Unit) {
            close()
            scope.launch { forwardInvite(extras.graph, extras.conversationId, detail?.title, context) }
        }
        is GroupExtra.RemoveBot -> KcConfirm(
            "移出机器人",
            "确定把「${sheet.bot.name}」移出本群吗？",
            "移出",
            danger = true,
            onConfirm = { close(); extras.removeBot(sheet.bot) { toast(context, it) } },
            onDismiss = close,
        )
    }
}

/** 把邀请链接交给系统分享面板，发到其它应用。 */
private suspend fun forwardInvite(graph: AppGraph, conversationId: Long, title: String?, context: Context) {
    // A POST creates the invite, and the link is read from "url". A response that is not an
    // object, or has no url, yields null and ends up in the blank-link branch.
    runCatching { graph.api.post("/invites/group/$conversationId").asObj()?.s("url") }
        .onSuccess { url ->
            if (url.isNullOrBlank()) {
                toast(context, "邀请链接生成失败")
            } else {
                // The shared text is the title and the link, one per line. A null title is
                // dropped, leaving just the link.
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, listOfNotNull(title, url).joinToString("\n"))
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the context is not
                // an Activity.
                context.startActivity(Intent.createChooser(send, "分享群聊").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        .onFailure { copyInviteLinkFailure(context, it) }
}

/** 邀请：勾选好友拉进群（已在群里的不能选），或复制邀请链接、发群名片、分享到其它应用。 */
@Composable
private fun InviteSheet(extras: GroupExtras, close: () -> Unit, onAdded: () -> Unit) {
    val graph = extras.graph
    val conversationId = extras.conversationId
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = KcTheme.colors
    // A null value means the friends are still loading; the list below shows "加载中…" until it is
    // set.
    var friends by remember { mutableStateOf<List<User>?>(null) }
    // Starts empty, so until the member pages arrive no friend is marked as already in the group.
    val memberIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val selected = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val fullText = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // If the friends request fails, friends becomes an empty list so loading stops, and a toast
    // shows the error. If the member request fails, it is ignored and memberIds stays empty.
    LaunchedEffect(conversationId) {
        // Entries with no other user are dropped.
        runCatching { SocialApi(graph.api).friends().mapNotNull { it.other } }
            .onSuccess { friends = it }
            .onFailure { friends = emptyList(); toast(context, it.userMessage()) }
        // Members are read page by page so that friends already in the group show as such.
        runCatching {
            val ids = mutableSetOf<Long>()
            do {
                // The offset is the number of distinct ids gathered so far. For example, after a
                // first page of 100 new ids, the next request uses offset=100.
                val page = parseMemberPage(graph.api.get("/conversations/$conversationId/members?limit=100&offset=${ids.size}"), ids.size)
                val before = ids.size
                page.items.forEach { ids += it.userId }
            } while (page.hasMore && ids.size > before)
            ids
        }.onSuccess { memberIds.value = it }
    }
    KcSheet(close, "邀请好友") {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KcButton("复制链接", { scope.launch { CopyInviteLink(graph, conversationId, context)() } }, Modifier.weight(1f), filled = false)
            // Replacing the sheet drops this sheet's remembered state, including the current
            // selection.
            KcButton("发群名片", { extras.sheet = GroupExtra.Share }, Modifier.weight(1f), filled = false)
            KcButton("分享到…", { extras.sheet = GroupExtra.ShareForward }, Modifier.weight(1f), filled = false)
        }
        // fullText is handed to inviteFriends and shown in the danger colour only when it is
        // non-empty.
        if (fullText.value.isNotEmpty()) {
            Text(fullText.value, color = colors.danger, style = KcTheme.type.caption, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
        }
        val list = friends
        // The height is bounded at 120–360dp, so a long friend list scrolls inside the sheet
        // instead of stretching it.
        Box(Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 360.dp)) {
            when {
                list == null -> StateText("加载中…")
                list.isEmpty() -> StateText("还没有可以邀请的好友")
                else -> {
                    // The row content is rebuilt only when the list changes. memberIds and
                    // selected are passed as state holders, so later changes to them still reach
                    // the rows.
                    val rows = remember(list) { InviteFriendsItemContent(list, memberIds, selected, colors) }
                    LazyColumn { items(list.size, key = { list[it].id }) { index -> rows(this, index, currentComposer, 0) } }
                }
            }
        }
        KcButton(
            if (busy.value) "邀请中…" else "邀请（${selected.value.size}）",
            {
                // busy is set before launching, so the button is disabled at once and a second tap
                // cannot send the invite twice.
                busy.value = true
                scope.launch { inviteFriends(graph, conversationId, selected, context, onAdded, close, fullText, busy) }
            },
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            enabled = selected.value.isNotEmpty() && !busy.value,
        )
    }
}

/** 群名片：选一个会话，附一句话，把带邀请链接的名片发过去。 */
@Composable
private fun ShareCardSheet(graph: AppGraph, detail: GroupDetail, close: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = KcTheme.colors
    val conversations by graph.conversations.items.collectAsStateWithLifecycle()
    // The group itself and the user's own conversation are left out of the targets.
    val items = conversations.filter { it.id != detail.id && !it.isSelf }
    val target = remember { mutableStateOf<Long?>(null) }
    val note = remember { mutableStateOf("") }
    val sharing = remember { mutableStateOf(false) }
    KcSheet(close, "发送群名片") {
        Box(Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 360.dp)) {
            if (items.isEmpty()) StateText("没有可以发送的会话")
            else LazyColumn { items(items.size, key = { items[it].id }) { index -> ShareCardSheetItem(items, colors, target, index) } }
        }
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The note is cut to 100 characters as it is typed.
            KcTextField(note.value, { note.value = it.take(100) }, "附一句话（可选）", Modifier.fillMaxWidth())
            KcButton(
                if (sharing.value) "发送中…" else "发送",
                {
                    // The button is disabled when no target is chosen; this guard only makes that
                    // explicit so the target is non-null below.
                    val to = target.value ?: return@KcButton
                    // sharing is set before launching, so the button shows "发送中…" and stays
                    // disabled during the send.
                    sharing.value = true
                    scope.launch { shareGroupCard(graph, detail, to, note, context, close, sharing) }
                },
                Modifier.fillMaxWidth(),
                enabled = target.value != null && !sharing.value,
            )
        }
    }
}

/** 排行榜的三种口径：接口 type 值与标签。 */
private val BoardTypes = listOf("level" to "等级", "checkin" to "签到", "activity" to "活跃")

/** 群排行榜：按口径切换，一次拉一整榜。 */
@Composable
private fun LeaderboardSheet(graph: AppGraph, conversationId: Long, initialType: String, close: () -> Unit) {
    val type = remember { mutableStateOf(initialType) }
    var rows by remember { mutableStateOf<List<BoardRow>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // A retry bumps this counter, which re-runs the effect even though the type has not changed.
    var attempt by remember { mutableStateOf(0) }
    // Keyed by type and attempt. Switching tabs cancels the running request and starts a new one,
    // and clearing rows and error first brings back the loading text.
    LaunchedEffect(type.value, attempt) {
        rows = null
        error = null
        runCatching { parseBoard(graph.api.get("/conversations/$conversationId/checkin/leaderboard?type=${type.value}")) }
            .onSuccess { rows = it }
            .onFailure { error = it.userMessage() }
    }
    KcSheet(close, "群排行榜") {
        Segmented(
            BoardTypes.map { it.second },
            BoardTypes.indexOfFirst { it.first == type.value },
            { type.value = BoardTypes[it].first },
            Modifier.padding(horizontal = 16.dp),
        )
        val list = rows
        Box(Modifier.fillMaxWidth().heightIn(min = 140.dp, max = 460.dp)) {
            when {
                // The error is checked first, so a failed load shows the retry text instead of the
                // loading text.
                error != null -> StateText(error!!, danger = true, onRetry = { attempt++ })
                list == null -> StateText("加载中…")
                list.isEmpty() -> StateText("还没有人上榜")
                else -> {
                    val lines = remember(list) { LeaderboardItemContent(list, type) }
                    LazyColumn { items(list.size, key = { list[it].userId }) { index -> lines(this, index, currentComposer, 0) } }
                }
            }
        }
    }
}

/** 排行榜行：名次、头像、名字，以及按口径显示的数值。 */
@Composable
internal fun BoardLine(row: BoardRow, type: String) {
    val colors = KcTheme.colors
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The rank column is a fixed 32dp, and ranks 1–3 use the warn colour.
        Text("${row.rank}", color = if (row.rank <= 3) colors.warn else colors.muted, style = KcTheme.type.rowTitle, modifier = Modifier.width(32.dp))
        Avatar(row.avatarUrl, row.name, row.userId, 36.dp)
        // With weight(1f) the name takes the leftover width and is cut to one line, so the value
        // text on the right stays visible.
        Text(row.name, color = colors.text, style = KcTheme.type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(start = 12.dp))
        // Any type other than "checkin" or "activity", including "level", shows level and
        // experience.
        Text(
            when (type) {
                "checkin" -> "连续 ${row.streak} 天 · 累计 ${row.total} 天"
                "activity" -> "活跃 ${row.activity} · 发言 ${row.messages}"
                else -> "LV${row.level} · ${row.levelExp} 经验"
            },
            color = colors.muted,
            style = KcTheme.type.caption,
        )
    }
}

/** 排行榜应答：数组或 {items}；没有 user_id 的行丢掉，名次缺省按顺序。 */
internal fun parseBoard(element: JsonElement): List<BoardRow> =
    (element.asArr() ?: element.asObj()?.a("items")).orEmpty().mapNotNull { it.asObj() }.mapIndexedNotNull { index, o ->
        val user = o.o("user")
        // The id comes from user_id, else from the nested user.id; a row with neither is dropped.
        // The fallback rank uses the position among object entries, so a dropped row leaves a gap:
        // for [no id, B], B gets rank 2.
        val userId = o.l("user_id") ?: user?.l("id") ?: return@mapIndexedNotNull null
        // The name is the first non-blank of the top-level nickname, user.nickname and
        // user.username, else "用户 <id>". The avatar prefers the nested user's URL, and missing
        // numbers default to 0, except level, which defaults to 1.
        BoardRow(
            rank = o.i("rank") ?: (index + 1),
            userId = userId,
            name = o.s("nickname")?.takeIf { it.isNotBlank() }
                ?: user?.s("nickname")?.takeIf { it.isNotBlank() }
                ?: user?.s("username")?.takeIf { it.isNotBlank() }
                ?: "用户 $userId",
            avatarUrl = user?.s("avatar_url") ?: o.s("avatar_url"),
            level = o.i("level") ?: 1,
            levelExp = o.i("level_exp") ?: 0,
            activity = o.i("activity") ?: 0,
            streak = o.i("current_streak") ?: 0,
            total = o.i("total_checkins") ?: 0,
            messages = o.i("message_count") ?: 0,
        )
    }

/*
 * Provides two group-management screens and the small label chip they use. MembersPage fetches a
 * conversation's members from the API one page at a time. A generation counter lets only the
 * newest reset load change the list, and further pages are appended as the user scrolls near the
 * end. A manager can also remove eligible members after a confirmation dialog. JoinRequestsSheet
 * fetches incoming join requests, keeps the pending ones for this conversation, and posts accept
 * or reject per row. It reloads after each success, and when the group is full it offers a jump to
 * the group tier page.
 */
package ink.kuke.chat.feature.group

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.ConversationMember
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.bots.rememberOpenBotForUser
import ink.kuke.chat.feature.chat.MemberLite
import ink.kuke.chat.feature.chat.KcConfirm
import ink.kuke.chat.feature.chat.KcSheet
import ink.kuke.chat.feature.chat.KcTextField
import ink.kuke.chat.feature.chat.StateText
import ink.kuke.chat.feature.chat.a
import ink.kuke.chat.feature.chat.asArr
import ink.kuke.chat.feature.chat.asObj
import ink.kuke.chat.feature.chat.l
import ink.kuke.chat.feature.chat.s
import ink.kuke.chat.feature.chat.parseMemberPage
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.detailLong
import ink.kuke.chat.feature.groupplus.getApiCode
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.shell.GroupPlusRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Page size for member requests; it is both the limit query parameter and the step by which the
 * offset grows, since the next offset is the number of members already held.
 */
internal const val PAGE = 30

/** 群成员列表：关键词搜索（防抖）+ 触底续翻 + 失败重试 + 管理员移除成员。
 *  `onMemberClick` 由调用侧决定点人去哪。
 */
@Composable
fun MembersPage(
    graph: AppGraph,
    conversationId: Long,
    manager: Boolean,
    myId: Long?,
    onBack: () -> Unit,
    onMemberClick: (Long) -> Unit,
    onRemoved: () -> Unit,
) {
    val colors = KcTheme.colors
    val context = LocalContext.current
    val openBot = rememberOpenBotForUser(graph)
    val scope = rememberCoroutineScope()
    // Holds every page loaded so far for the current query; it is cleared only when a newer reset
    // load succeeds, so old rows stay visible while a search is in flight.
    val members = remember { mutableStateListOf<MemberLite>() }
    var query by remember { mutableStateOf("") }
    var total by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var hasMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var removing by remember { mutableStateOf<MemberLite?>(null) }
    // Bumped by the retry button; it is a key of the loading effect, so changing it restarts a
    // reset load even when the query is unchanged.
    var attempt by remember { mutableStateOf(0) }
    // Incremented by each reset load; a load whose captured value no longer matches has been
    // overtaken and must not touch the list, error or loading flag.
    var generation by remember { mutableStateOf(0) }
    val listState = rememberLazyListState()
    BackHandler(onBack = onBack)

    // Fetches one page and merges it into members, either replacing the list (reset) or appending
    // after what is already loaded.
    suspend fun load(reset: Boolean) {
        loading = true
        error = null
        // Example: with 30 members held, a follow-up load asks for offset=30; a reset always
        // restarts at 0.
        val offset = if (reset) 0 else members.size
        // Only resets claim a new generation; an append reuses the current one, so a reset started
        // meanwhile makes the pending append stale and its result is dropped.
        val gen = if (reset) ++generation else generation
        runCatching {
            // A blank or whitespace-only query sends no search parameter, so it lists all members.
            val q = query.trim().ifEmpty { null }
            val qs = buildString {
                append("/conversations/$conversationId/members?limit=$PAGE&offset=$offset")
                // The keyword is URL-encoded because it is appended raw to the query string and
                // may contain spaces, ampersands or non-ASCII characters.
                if (q != null) append("&search=").append(URLEncoder.encode(q, "UTF-8"))
            }
            parseMemberPage(graph.api.get(qs), offset)
        }.onSuccess { page ->
            if (gen != generation) return@onSuccess
            if (reset) members.clear()
            // Offset paging can return rows already held if membership shifted between requests;
            // skipping known userIds also keeps the LazyColumn keys unique.
            val seen = members.map { it.userId }.toSet()
            page.items.forEach { if (it.userId !in seen) members.add(it) }
            total = page.total
            hasMore = page.hasMore
        }.onFailure {
            // runCatching also catches coroutine cancellation (the effect restarting on a new
            // query); rethrowing keeps the cancellation going instead of showing it as an error.
            if (it is CancellationException) throw it
            if (gen == generation) error = it.userMessage()
        }
        // Only the current generation may clear the spinner, otherwise a stale load would hide the
        // indicator of the load that replaced it.
        if (gen == generation) loading = false
    }

    // 搜索防抖：query 或重试次数变化 → 重置重拉。
    LaunchedEffect(query, attempt) {
        // LaunchedEffect cancels the previous run when query changes, so this delay acts as a 300
        // ms debounce while typing; the first load and a cleared search skip it and fetch at once.
        if (query.isNotEmpty()) {
            delay(300)
        }
        load(reset = true)
    }
    LaunchedEffect(listState) {
        // Prefetch trigger: with 30 members, reaching visible index 25 starts the next page;
        // hasMore and loading guard against requesting past the end or twice at once.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { last -> if (last >= members.size - 5 && hasMore && !loading) load(reset = false) }
    }

    KcPage(title = "群成员 $total", onBack = onBack) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.padding(12.dp)) {
                KcTextField(value = query, onChange = { query = it }, placeholder = "搜索成员", modifier = Modifier.fillMaxWidth())
            }
            when {
                // An error only replaces the page while nothing is loaded; if rows exist they stay
                // visible and the error is not shown.
                error != null && members.isEmpty() -> StateText(error!!, danger = true, onRetry = { attempt++ })
                loading && members.isEmpty() -> StateText("加载中…")
                members.isEmpty() -> StateText("没有找到成员")
                else -> LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                    items(members, key = { it.userId }) { m ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    when {
                                        m.isBot -> openBot(m.userId)
                                        // Tapping one's own row does nothing; bots open through
                                        // openBot instead of onMemberClick.
                                        myId != null && m.userId == myId -> Unit // 点自己不处理
                                        else -> onMemberClick(m.userId)
                                    }
                                }
                                .padding(horizontal = 24.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(name = m.name, url = m.avatarUrl, size = 44.dp, isBot = m.isBot)
                            Spacer(Modifier.width(12.dp))
                            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    m.name,
                                    style = KcTheme.type.body,
                                    color = colors.text,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f, fill = false),
                                )
                                if (m.role == ConversationMember.ROLE_OWNER || m.role == ConversationMember.ROLE_ADMIN) {
                                    RoleTag(if (m.role == ConversationMember.ROLE_OWNER) "群主" else "管理", colors.accent)
                                }
                                if (m.isBot) RoleTag("Bot", colors.accent)
                                if (!m.informed) RoleTag("历史", colors.subtle)
                                if (m.agentOriginId != null) RoleTag("员工Bot", colors.accent)
                                if (!m.isBot && m.isAgent) RoleTag("员工", colors.accent)
                            }
                            // The remove action appears only for a manager, only on rows without
                            // the informed flag, never on the viewer's own row, and never on the
                            // owner or admins.
                            if (manager && !m.informed && m.userId != myId &&
                                m.role != ConversationMember.ROLE_OWNER && m.role != ConversationMember.ROLE_ADMIN
                            ) {
                                Text(
                                    "移除",
                                    color = colors.danger,
                                    style = KcTheme.type.caption,
                                    modifier = Modifier
                                        .clickable(role = Role.Button) { removing = m }
                                        .padding(8.dp),
                                )
                            }
                        }
                    }
                    // Trailing spinner row shown while a further page loads beneath existing
                    // members.
                    if (loading) item {
                        Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = colors.accent, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                        }
                    }
                }
            }
        }
    }

    // Non-null removing opens the confirmation; it is reset to null before the request, so the
    // dialog closes immediately whether or not removal succeeds.
    removing?.let { victim ->
        KcConfirm(
            title = "移除成员",
            text = "确定把「${victim.name}」移出群聊吗？",
            confirmLabel = "移除",
            danger = true,
            onConfirm = {
                removing = null
                scope.launch {
                    // The member is dropped locally only after the server accepts; on failure the
                    // list is unchanged and the error is shown as a toast.
                    runCatching { graph.api.post("/conversations/$conversationId/members/remove", JsonObject(mapOf("uid" to JsonPrimitive(victim.userId)))) }
                        .onSuccess {
                            members.removeAll { it.userId == victim.userId }
                            // Clamped so a count already at zero cannot go negative; 12 becomes
                            // 11, 0 stays 0.
                            total = (total - 1).coerceAtLeast(0)
                            graph.conversations.refreshSoon(100)
                            onRemoved()
                        }
                        .onFailure { context.toast(it.userMessage()) }
                }
            },
            onDismiss = { removing = null },
        )
    }
}

/** 入群申请：拉取（GET /conversations/join-requests/incoming）按本群筛待处理，单条通过/拒绝。 */
@Composable
fun JoinRequestsSheet(graph: AppGraph, conversationId: Long, onDismiss: () -> Unit, onChanged: () -> Unit) {
    val colors = KcTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the first fetch has not finished, while an empty list means no pending requests;
    // the sheet shows different text for each.
    val items = remember { mutableStateOf<List<JsonObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableStateOf(0) }
    var fullHint by remember { mutableStateOf<String?>(null) }
    // 群满时跳去群档位页升级；申请保留，升级后回来再通过。
    val nav = LocalAppNav.current
    // Keyed on attempt, so both the retry button and every successful decision refetch the whole
    // list.
    LaunchedEffect(attempt) {
        error = null
        runCatching {
            val element = graph.api.get("/conversations/join-requests/incoming")
            // The endpoint's body is accepted either as a bare array or as an object holding the
            // array under items; anything else yields an empty list.
            val arr = element.asArr() ?: element.asObj()?.a("items")
            (arr ?: emptyList()).mapNotNull { it.asObj() }
                .filter { it.l("conversation_id") == conversationId && (it.s("status") ?: "pending") == "pending" }
        }.onSuccess { items.value = it }.onFailure { error = it.userMessage() }
    }

    // Sends accept or reject for one request; a request without an id is silently ignored.
    fun decide(obj: JsonObject, accept: Boolean) {
        val id = obj.l("id") ?: return
        scope.launch {
            val mode = if (accept) "accept" else "reject"
            runCatching { graph.api.post("/conversations/join-requests/$id/$mode", JsonObject(emptyMap())) }
                .onSuccess { graph.conversations.refreshSoon(0); onChanged(); attempt++ }
                .onFailure {
                    // A full group is not shown as a toast: the request stays listed, and a dialog
                    // offers an upgrade instead.
                    if (it.getApiCode() == "group_full") {
                        // 群满：保留申请，提示当前人数与上限。
                        val apiError = it as ApiException
                        val n = apiError.detailLong("member_count")
                        val lim = apiError.detailLong("limit")
                        // Example: member_count 200 and limit 200 yield the detailed sentence; if
                        // either detail is missing, a generic line is used.
                        fullHint = if (n != null && lim != null) "群里已有 ${n} 人，达到当前档位上限 ${lim} 人" else "群人数已达到当前档位上限"
                    } else {
                        context.toast(it.userMessage())
                    }
                }
        }
    }

    KcSheet(onDismiss = onDismiss, title = "入群申请", maxHeight = 560.dp) {
        val its = items.value
        Box(modifier = Modifier.heightIn(min = 140.dp, max = 460.dp)) {
            when {
                // An error takes precedence over any previously loaded list.
                error != null -> StateText(error!!, danger = true, onRetry = { attempt++ })
                its == null -> StateText("加载中…")
                its.isEmpty() -> StateText("没有待处理的申请")
                else -> LazyColumn {
                    // Rows are keyed by request id; if no id is found, the object's hash code
                    // serves as the key.
                    items(its, key = { it.l("id") ?: it.hashCode().toLong() }) { obj ->
                        val user = obj["user"]?.asObj()
                        // Display name falls back from the nested user object to a top-level
                        // user_name, then to a label built from user_id, then to a plain default.
                        val uname = user?.s("user_name") ?: obj.s("user_name") ?: obj.l("user_id")?.let { "用户 $it" } ?: "用户"
                        // A blank message is treated as absent, so no empty quote line is drawn.
                        val reply = obj.s("message")?.ifBlank { null }
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(name = uname, url = user?.s("avatar_url"), size = 34.dp)
                            Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
                                Text(uname, style = KcTheme.type.body.copy(color = colors.text), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                if (reply != null) Text("「$reply」", style = KcTheme.type.caption.copy(color = colors.subtle), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Text("拒绝", style = KcTheme.type.body.copy(color = colors.muted), modifier = Modifier.clickable { decide(obj, false) }.padding(horizontal = 8.dp, vertical = 8.dp))
                            Text("通过", style = KcTheme.type.body.copy(color = colors.accent), modifier = Modifier.clickable { decide(obj, true) }.padding(horizontal = 8.dp, vertical = 8.dp))
                        }
                    }
                }
            }
        }
    }

    fullHint?.let { msg ->
        KcConfirm(
            title = "群已满员",
            text = "$msg。升级群档位后可以容纳更多成员，再回来通过这条申请。",
            confirmLabel = "去升级",
            onConfirm = { fullHint = null; onDismiss(); nav.go(GroupPlusRoute(conversationId, "members")) },
            onDismiss = { fullHint = null },
        )
    }
}

/**
 * Renders a short one-line label whose background is the same colour at 12% alpha; its leading
 * padding spaces it from the preceding name or tag.
 */
@Composable
internal fun RoleTag(text: String, color: Color) {
    Text(
        text,
        style = KcTheme.type.caption,
        color = color,
        maxLines = 1,
        modifier = Modifier
            .padding(start = 6.dp)
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

/*
 * Shows a people search page. The page searches users by keyword, lets the user open a profile,
 * and sends friend requests with an optional note. The text in the search box drives search(),
 * which moves result from null to Loading and then to Ready or Failed. The when block renders each
 * of those states. Two id sets mark rows: friendIds is seeded from the screen cache, and both sets
 * are refreshed once by the LaunchedEffect. The sending map and pendingIds let a request button
 * change into a label after a request succeeds.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

/**
 * 添加好友：按用户名、邮箱或昵称搜索用户，并向对方发送好友申请（可附一句附言）。
 * 自己、已是好友、已申请过的用户以文字标注。
 */
@Composable
fun AddFriendScreen(graph: AppGraph) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()
    // Keyed on graph, so a different graph builds a new SocialApi wrapper around graph.api.
    val api = remember(graph) { SocialApi(graph.api) }
    // When there is no session, user is null and u.id == null is false for every row, so no row is
    // treated as the user's own.
    val user = graph.session.session.value?.user
    val toast = rememberToast()

    val query = remember { mutableStateOf("") }
    /** 已搜到的结果；null = 还没搜过任何对象。 */
    val result = remember { mutableStateOf<Load<List<User>>?>(null) }

    // 已是好友的 id 集合 —— 先从通讯录缓存种一份，命中时标注“已是好友”。
    val friendshipsSlot = remember(graph) { friendsSlot(graph.screenCache) }
    // The seed is read from the cache only on the first composition because remember has no key.
    // Cached entries whose other is null are dropped by mapNotNull.
    val friendIds = remember { mutableStateOf((friendshipsSlot.get() ?: emptyList()).mapNotNull { it.other?.id }.toSet()) }
    // 已发出且仍待处理的申请对象 id → 显示「已申请」。
    val pendingIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // 正在发送申请的 id，防止重复点按。
    val sending = remember { mutableStateMapOf<Long, Boolean>() }

    // 申请附言（可选），≤ 60 字。
    val applyNote = remember { mutableStateOf("") }

    // Runs on entry and again whenever graph changes. The two calls run in sequence. A failure in
    // either is swallowed, so the matching set keeps its seed, or stays empty for pendingIds.
    LaunchedEffect(graph) {
        // 刷一遍好友列表，让“已是好友”标记准确。
        runCatching { api.friends() }.onSuccess { list ->
            friendIds.value = list.mapNotNull { it.other?.id }.toSet()
            // Stores the fresh list back into the same cache slot that seeded friendIds on this
            // screen.
            friendshipsSlot.put(list)
        }
        // 已发出的待处理申请 → 这些人显示「已申请」。
        runCatching { api.outgoingFriendRequests() }.onSuccess { list ->
            pendingIds.value = list.filter { it.status == "pending" }.map { it.receiverId }.toSet()
        }
    }

    // Trims the keyword first, so "  ann " searches "ann". A blank keyword returns early and
    // leaves the previous result on screen.
    fun search() {
        val kw = query.value.trim()
        if (kw.isEmpty()) return
        // Set synchronously before launching, so the loading view appears in the same frame as the
        // tap.
        result.value = Load.Loading
        scope.launch {
            runCatching { api.searchUsers(kw) }
                .onSuccess { result.value = Load.Ready(it) }
                .onFailure { result.value = Load.Failed(it.userMessage()) }
        }
    }

    KcPage("找人", onBack = { nav.back() }) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(Modifier.fillMaxSize()) {
                // 搜索栏（panel 底 + 下边线，搜索按钮就地给出）。
                Column(Modifier.background(colors.panel).padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        KcTextField(
                            query.value,
                            { query.value = it },
                            "用户名、邮箱或昵称",
                            Modifier.weight(1f),
                            onSearch = ::search,
                        )
                        Spacer(Modifier.width(8.dp))
                        // The button's enabled check uses isNotBlank, which matches the
                        // trim-and-empty check inside search().
                        SmallButton("搜索", primary = true, enabled = query.value.isNotBlank(), onClick = { search() })
                    }
                    // 申请附言 —— 搜索区下一行，带前导消息图标。
                    Spacer(Modifier.height(10.dp))
                    KcTextField(
                        applyNote.value,
                        { if (it.length <= 60) applyNote.value = it },  // ≤ 60 字
                        "附加消息（可选，例如：我是 …）",
                        icon = KcIcons.message,
                    )
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border))

                // null means nothing has been searched yet. It is kept separate from a Ready
                // result with an empty list, which shows "not found".
                when (val r = result.value) {
                    null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                        Text(
                            "输入对方的用户名或邮箱，找到人再发好友申请",
                            color = colors.muted,
                            style = type.secondary,
                            modifier = Modifier.padding(top = 48.dp, start = 32.dp, end = 32.dp),
                        )
                    }
                    Load.Loading -> LoadingBox("正在搜索…")
                    is Load.Failed -> ErrorRetry(r.message, onRetry = ::search)
                    is Load.Ready -> if (r.value.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                            Text("没有找到这个人", color = colors.muted, style = type.secondary, modifier = Modifier.padding(top = 48.dp))
                        }
                    } else {
                        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                            // Rows are keyed by user id, so each row keeps its identity when the
                            // list changes.
                            items(r.value, key = { it.id }) { u ->
                                val isMe = u.id == user?.id
                                // The flag is read from the current friendIds value on each
                                // recomposition, so a refresh from the LaunchedEffect relabels
                                // rows.
                                val isFriend = u.id in friendIds.value
                                Row(
                                    Modifier.fillMaxWidth()
                                        .clickable { nav.go(UserRoute(u.id)) }
                                        .padding(horizontal = 16.dp, vertical = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The labels are checked in order: friend, then pending, then
                                    // self. For example, an id in both friendIds and pendingIds
                                    // shows "已是好友". The user's own row gets no button at all.
                                    val isPending = u.id in pendingIds.value
                                    Avatar(u.avatarUrl, u.displayName, u.id, size = 40.dp)
                                    Spacer(Modifier.width(12.dp))
                                    Column(Modifier.weight(1f)) {
                                        Text(u.displayName, color = colors.text, style = type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        Spacer(Modifier.height(2.dp))
                                        Text("@${u.username}", color = colors.muted, style = type.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                    // 已是好友 / 已申请以文字标注，其余（自己除外）给出申请按钮。
                                    if (isFriend) Text("已是好友", color = colors.muted, style = type.caption)
                                    else if (isPending) Text("已申请", color = colors.muted, style = type.caption)
                                    else if (!isMe) SmallButton("申请", enabled = sending[u.id] != true) {
                                        val userId = u.id
                                        // A note that is blank after trimming is sent as null. So
                                        // "  " attaches no message.
                                        val note = applyNote.value.trim().ifEmpty { null }
                                        // Marked before launching, so the button disables right
                                        // away instead of after the network call starts.
                                        sending[userId] = true
                                        scope.launch {
                                            runCatching { api.sendFriendRequest(userId, note) }
                                                .onSuccess { pendingIds.value = pendingIds.value + userId
                                                    toast.show("已发送好友申请") }
                                                .onFailure { toast.show(it.userMessage()) }
                                            // Cleared after both success and failure. After a
                                            // failure the id is not pending, so the button comes
                                            // back enabled for a retry.
                                            sending.remove(userId)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Placed after the Column inside the Box, so toasts draw on top of the search bar and
            // list.
            ToastHost(toast)
        }
    }
}

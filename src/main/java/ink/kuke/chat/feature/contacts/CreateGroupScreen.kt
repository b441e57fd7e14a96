/*
 * Builds the group-creation page: a name field, a friend search box and a multi-select friend
 * list, with a create button in the title bar. Friends are shown from the screen cache first, then
 * refetched by a LaunchedEffect keyed on a reload counter, and each successful fetch is written
 * back to the cache. Selection is kept as a list of user ids that does not depend on the search
 * filter. create() sends the name and those ids, refreshes the conversation list, leaves this page
 * and opens the new group's chat, while failures go to the toast host.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.ChatRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme

import kotlinx.coroutines.launch

/**
 * 发起群聊：填群名 + 勾选好友。创建成功后直接跳进这个群的聊天。
 */
@Composable
fun CreateGroupScreen(graph: AppGraph) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()
    // The wrapper is rebuilt only when graph changes, so recompositions reuse the same instance.
    val api = remember(graph) { SocialApi(graph.api) }
    val toast = rememberToast()

    // 好友列表走缓存：一进页面就是上次的那份，不闪首屏骨架。
    val friendsCache = remember(graph) { friendsSlot(graph.screenCache) }
    // The cache holds the raw friendship list, so it is run through sorted() here just as the
    // network result is.
    var friends by remember {
        mutableStateOf<Load<List<User>>>(friendsCache.get()?.let { Load.Ready(it.sorted()) } ?: Load.Loading)
    }
    var name by remember { mutableStateOf("") }
    var keyword by remember { mutableStateOf("") }
    // Ids are only added when absent, so the list never holds duplicates, and its size is the
    // member count shown below.
    var selected by remember { mutableStateOf<List<Long>>(emptyList()) }
    var creating by remember { mutableStateOf(false) }
    // Bumping this counter restarts the LaunchedEffect keyed on it, which refetches friends after
    // a failure.
    var reload by remember { mutableStateOf(0) }

    fun create() {
        // This guard matches the button's enabled flag, and it also blocks a second submit while a
        // request is running.
        if (creating || name.isBlank()) return
        creating = true
        scope.launch {
            runCatching { api.createGroup(name, selected) }
                .onSuccess { conversationId ->
                    // 立即刷新会话列表，进聊天能看到群。
                    graph.conversations.refreshSoon(0L)
                    // back() runs before go(), so this form is left before the chat route is
                    // opened.
                    nav.back()
                    nav.go(ChatRoute(conversationId))
                }
                .onFailure { toast.show(it.userMessage()) }
            // This runs after both outcomes, so after an error the button becomes usable again.
            creating = false
        }
    }

    // It runs once on entry with reload at 0, and again each time the retry button increments it.
    LaunchedEffect(reload) {
        // 已有 Ready 不闪骨架；失败也不清空旧列表。
        if (friends !is Load.Ready) friends = Load.Loading
        runCatching { api.friends() }
            .onSuccess {
                // The list shown on screen is sorted, but the cache receives the unsorted result.
                // Every read sorts it again.
                friends = Load.Ready(it.sorted())
                // 原始好友列表写回缓存——下次进这个页面首屏即到。
                friendsCache.put(it)
            }
            .onFailure { err -> if (friends !is Load.Ready) friends = Load.Failed(err.userMessage()) }
    }

    KcPage(
        title = "创建群聊",
        onBack = { nav.back() },
        actions = {
            // 按钮在 44dp 高的标题栏里垂直居中，右侧留 8dp。
            Box(
                Modifier.height(44.dp).padding(end = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label and enabled state come from the same creating flag that create() sets,
                // so the button shows progress without extra state.
                SmallButton(
                    label = if (creating) "创建中…" else "创建",
                    primary = true,
                    enabled = name.isNotBlank() && !creating,
                    onClick = { create() },
                )
            }
        },
    ) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                Column(Modifier.background(colors.panel).padding(16.dp)) {
                    // Any edit that would make the name longer than 40 characters is dropped as a
                    // whole. For example, pasting 5 characters into a 38-character name leaves it
                    // at 38.
                    KcTextField(
                        value = name,
                        onValueChange = { if (it.length <= 40) name = it },
                        placeholder = "群名称",
                        icon = KcIcons.users,
                    )
                    Spacer(Modifier.height(8.dp))
                    KcTextField(value = keyword, onValueChange = { keyword = it }, placeholder = "搜索好友")
                    Spacer(Modifier.height(8.dp))
                    Text(
                        when {
                            // The count includes friends hidden by the current search, because
                            // selected is not filtered.
                            selected.isEmpty() -> "还没有选成员，创建后也可以再邀请"
                            else -> "已选 ${selected.size} 位成员"
                        },
                        color = colors.muted,
                        style = type.caption,
                    )
                }

                // A 1dp divider separates the input panel from the list.
                Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border))

                // The state is copied into r so the when branches can smart-cast it and read
                // message or value.
                when (val r = friends) {
                    Load.Loading -> LoadingBox("正在加载好友…")
                    is Load.Failed -> ErrorRetry(r.message, onRetry = { reload++ })
                    is Load.Ready -> {
                        // Matching is a case-insensitive substring test on the display name or the
                        // username. For example, " Ann " becomes "ann" and matches a display name
                        // of "Joanna" or a username of "ann01".
                        val kw = keyword.trim().lowercase()
                        val visible = r.value.filter {
                            kw.isEmpty() || it.displayName.lowercase().contains(kw) || it.username.lowercase().contains(kw)
                        }
                        // The empty-state text tells "no friends at all" apart from "nothing
                        // matches the search".
                        if (visible.isEmpty()) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                                Text(
                                    if (r.value.isEmpty()) "还没有好友，先去找人吧" else "没有匹配的好友",
                                    color = colors.muted,
                                    style = type.secondary,
                                    modifier = Modifier.padding(top = 48.dp),
                                )
                            }
                        } else {
                            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                                // Rows are keyed by user id, so each row keeps its identity as the
                                // filter adds and removes items.
                                items(visible, key = { it.id }) { user ->
                                    val checked = user.id in selected
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .background(colors.panel)
                                            .clickable {
                                                // Tapping a row toggles its id. Removing uses the
                                                // captured checked value, so one tap adds or removes
                                                // exactly one id.
                                                selected = if (checked) selected - user.id else selected + user.id
                                            }
                                            .padding(horizontal = 16.dp)
                                            .height(60.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // The user id is passed along with the URL and name, for
                                        // use when there is no picture.
                                        Avatar(user.avatarUrl, user.displayName, user.id, size = 40.dp)
                                        Spacer(Modifier.width(12.dp))
                                        Text(
                                            user.displayName,
                                            color = colors.text,
                                            style = type.rowTitle,
                                            modifier = Modifier.weight(1f),
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        // 多选框：选中实心带勾，未选空心圈。
                                        Box(
                                            Modifier
                                                .size(22.dp)
                                                .clip(CircleShape)
                                                .background(if (checked) colors.fill else colors.panel)
                                                .then(
                                                    if (checked) Modifier
                                                    else Modifier.border(1.5.dp, colors.borderStrong, CircleShape)
                                                ),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            // The check icon is drawn only in the selected state,
                                            // on top of the filled circle.
                                            if (checked) KcIcon(KcIcons.check, colors.onFill, size = 14.dp)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The toast host is placed after the Column inside the same Box, so it draws on top of
            // the list.
            ToastHost(toast)
        }
    }
}

/**
 * 取出好友关系里的对方用户，按显示名经 [PinyinIndex] 排序。
 */
private fun List<Friendship>.sorted(): List<User> =
    mapNotNull { it.other }.sortedWith { a, b -> PinyinIndex.compare(a.displayName, b.displayName) }

/*
 * Shows the user's temporary-chat block list, with pull-to-refresh, retry after failure, and an
 * unblock action on each row that must be confirmed. The screen's Load state starts from a cache
 * slot, so cached rows appear at once on a revisit. loadBlocks then fetches from SocialApi and
 * writes the result to both the state and the cache. Unblocking is a two-step flow: pendingRemove
 * opens the confirmation dialog, and removing disables that row's button while the delete runs. A
 * successful delete reloads the list through the same loadBlocks path.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme

import kotlinx.coroutines.launch

/** 临时会话屏蔽列表：列出“被屏蔽后不能再用临时会话联系你”的用户，支持解除（需二次确认，
 *  点行进个人主页）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlocksScreen(graph: AppGraph) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()
    val api = remember(graph) { SocialApi(graph.api) }
    val toast = rememberToast()

    // The cache slot is remembered per graph, so a new graph gets a fresh slot lookup.
    val cache = remember(graph) { graph.screenCache.slot<List<TempBlock>>("contacts.blocks") }
    // If the cache holds a list, the screen starts in Ready and skips the spinner. Otherwise it
    // starts in Loading.
    val state = remember { mutableStateOf<Load<List<TempBlock>>>(cache.get()?.let { Load.Ready(it) } ?: Load.Loading) }
    val refreshing = remember { mutableStateOf(false) }
    // Holds the ids of blocks whose delete is still running. A set lets several deletes run at
    // once, each disabling only its own row.
    val removing = remember { mutableStateOf(setOf<Long>()) }
    // While this is non-null, the confirmation dialog at the end of the composable is shown for
    // that block.
    val pendingRemove = remember { mutableStateOf<TempBlock?>(null) }

    // Runs once per graph. keepContent is true, so cached rows stay on screen if this fetch fails.
    LaunchedEffect(graph) { loadBlocks(state, api, cache, keepContent = true) }

    KcPage(title = "临时会话屏蔽", onBack = { nav.back() }) {
        Box(Modifier.fillMaxSize()) {
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = { scope.launch { refreshing.value = true; loadBlocks(state, api, cache, keepContent = true); refreshing.value = false } },
                modifier = Modifier.fillMaxSize(),
            ) {
                // Retry uses keepContent = false, so it switches to Loading before fetching.
                when (val s = state.value) {
                    Load.Loading -> LoadingBox()
                    is Load.Failed -> ErrorRetry(message = s.message,
                        onRetry = { scope.launch { loadBlocks(state, api, cache, keepContent = false) } })
                    is Load.Ready -> when {
                        s.value.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("还没有屏蔽任何临时会话", color = colors.muted, style = type.secondary)
                        }
                        else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                            // The note is the first list item. Its string key cannot clash with
                            // the Long block ids used as row keys.
                            item(key = "note") {
                                Text("屏蔽后，对方不能再通过临时会话给你发消息。解除屏蔽后可以重新联系你。",
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                    color = colors.muted, style = type.caption)
                            }
                            // Rows are keyed by block id, so Compose keeps each row's identity
                            // when the list reloads.
                            items(s.value, key = { it.id }) { it ->
                                val u = it.blockedUser
                                // When blockedUser is null, the row is labelled with blockedUserId
                                // instead of a display name.
                                val name = u?.displayName ?: "用户 ${it.blockedUserId}"
                                // Tapping the row body opens the blocked user's profile. The
                                // unblock button handles its own clicks.
                                Row(
                                    Modifier.fillMaxWidth().background(colors.panel)
                                        .clickable { nav.go(UserRoute(it.blockedUserId)) }
                                        .padding(horizontal = 16.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Avatar(u?.avatarUrl, name, it.blockedUserId, 44.dp)
                                    Spacer(Modifier.width(12.dp))
                                    Column(Modifier.weight(1f)) {
                                        Text(name, color = colors.text, style = type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        Text("屏蔽于 " + relativeTime(it.createdAt), color = colors.muted, style = type.caption)
                                    }
                                    SmallButton(
                                        "解除屏蔽",
                                        enabled = it.id !in removing.value,
                                        onClick = { pendingRemove.value = it },
                                    )
                                }
                            }
                        }
                    }
                }
            }
            ToastHost(toast)
        }
    }

    // On confirm, pendingRemove is cleared first, so the dialog closes before the network call
    // starts.
    pendingRemove.value?.let { b ->
        val who = b.blockedUser?.displayName ?: "对方"
        ConfirmDialog(
            title = "解除屏蔽",
            message = "解除后「$who」可以再次通过临时会话联系你。",
            confirmLabel = "解除",
            onConfirm = {
                pendingRemove.value = null
                removing.value = removing.value + b.id
                scope.launch {
                    // On success, the list is reloaded with keepContent so the rows stay visible
                    // during the fetch. On failure, only a toast appears and the list is left as
                    // it was.
                    runCatching { api.deleteTempBlock(b.id) }
                        .onSuccess { toast.show("已解除屏蔽"); loadBlocks(state, api, cache, keepContent = true) }
                        .onFailure { toast.show(it.userMessage()) }
                    // This runs after either outcome, since runCatching swallows the exception.
                    removing.value = removing.value - b.id
                }
            },
            onDismiss = { pendingRemove.value = null },
        )
    }
}

/**
 * This is the only place that moves the screen between Loading, Ready and Failed. It also
 * refreshes the cache after every successful fetch.
 */
private suspend fun loadBlocks(
    state: MutableState<Load<List<TempBlock>>>,
    api: SocialApi,
    cache: CacheSlot<List<TempBlock>>,
    keepContent: Boolean,
) {
    // With keepContent false, the spinner replaces whatever was shown before the fetch.
    if (!keepContent) state.value = Load.Loading
    runCatching { api.tempBlocks() }
        .onSuccess { state.value = Load.Ready(it); cache.put(it) }
        .onFailure { if (!keepContent || state.value !is Load.Ready) state.value = Load.Failed(it.userMessage()) }
}

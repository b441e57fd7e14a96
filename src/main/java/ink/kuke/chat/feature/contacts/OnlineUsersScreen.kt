/*
 * Shows a list of online users from SocialApi and starts from the snapshot last stored in a screen
 * cache slot, so a returning visit can draw the list at once. One fetch runs when the screen is
 * composed for a graph, pull-to-refresh runs it again, and a failed first load offers a retry.
 * Screen state is held in a single Load value, which loadOnlineUsers reads and writes through
 * lambdas. It also saves each successful snapshot back into the same slot.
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
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

@Composable
fun OnlineUsersScreen(graph: AppGraph) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()

    // Both are remembered with graph as the key, so they are rebuilt only when the graph changes,
    // not on every recomposition.
    val api = remember(graph) { SocialApi(graph.api) }
    val slot = remember(graph) { graph.screenCache.slot<OnlineUsers>("online.users") }
    // If the slot already holds a snapshot, the screen starts as Ready with that data, so the
    // first fetch runs behind visible content instead of a spinner.
    var state by remember { mutableStateOf(slot.get()?.let { Load.Ready(it) } ?: Load.Loading) }
    var refreshing by remember { mutableStateOf(false) }

    // refresh = true keeps a cached Ready state on screen while the fetch is in flight and keeps
    // it if the fetch fails.
    LaunchedEffect(graph) { loadOnlineUsers({ state }, { state = it }, api, slot, refresh = true) }

    // The count is read only in the Ready state, so the title leaves out the number while loading
    // or after a failure.
    val count = (state as? Load.Ready)?.value?.onlineCount
    KcPage(
        title = if (count != null) "在线用户 · $count" else "在线用户",
        onBack = { nav.back() },
    ) {
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // The indicator is cleared only after the load returns; loadOnlineUsers
                    // catches its own failures through runCatching, so an error does not skip the
                    // reset.
                    refreshing = true
                    loadOnlineUsers({ state }, { state = it }, api, slot, refresh = true)
                    refreshing = false
                }
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            when (val s = state) {
                // Loading is reached only when the cache was empty at start or a retry has begun.
                Load.Loading -> LoadingBox()
                is Load.Failed -> ErrorRetry(
                    message = s.message,
                    onRetry = {
                        scope.launch { loadOnlineUsers({ state }, { state = it }, api, slot, refresh = false) }
                    },
                )
                is Load.Ready -> {
                    val users = s.value.users
                    // An empty snapshot still counts as Ready, so it shows a message instead of a
                    // blank list.
                    if (users.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                "现在没有其他人在线",
                                color = colors.muted,
                                style = type.secondary,
                            )
                        }
                    } else {
                        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                            // Keying rows by user id keeps each row's identity when a refresh
                            // reorders the list or changes its length.
                            items(users, key = { it.id }) { user ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(colors.panel)
                                        .clickable { nav.go(UserRoute(user.id)) }
                                        .padding(horizontal = 16.dp)
                                        .height(64.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Avatar(
                                        url = user.avatarUrl,
                                        name = user.displayName,
                                        seed = user.id,
                                        size = 44.dp,
                                    )
                                    Spacer(Modifier.width(12.dp))
                                    Column(Modifier.weight(1f)) {
                                        Text(
                                            user.displayName,
                                            color = colors.text,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            style = type.rowTitle,
                                        )
                                        // A null bio and a blank bio both fall back to the
                                        // placeholder text.
                                        val bio = user.bio?.takeIf { it.isNotBlank() }
                                            ?: "这个人很神秘，还没有简介"
                                        // The presence label and bio share one line and are cut
                                        // with an ellipsis, which keeps every row at the fixed
                                        // 64dp height.
                                        Text(
                                            presenceLabel(user) + " · " + bio,
                                            color = colors.muted,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            style = type.caption,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * current is a getter, not a captured value, so the failure branch checks the state as it is when
 * the request fails.
 */
private suspend fun loadOnlineUsers(
    current: () -> Load<OnlineUsers>,
    set: (Load<OnlineUsers>) -> Unit,
    api: SocialApi,
    slot: CacheSlot<OnlineUsers>,
    refresh: Boolean,
) {
    // A non-refresh call clears the screen to Loading first, so a retry shows progress instead of
    // the old error.
    if (!refresh) set(Load.Loading)
    runCatching { api.onlineUsers() }
        .onSuccess { snapshot ->
            set(Load.Ready(snapshot))
            // The snapshot is cached only after a success, so the next visit starts from the
            // latest good data.
            slot.put(snapshot)
        }
        .onFailure { e ->
            if (!refresh || current() !is Load.Ready) {
                set(Load.Failed(userMessage(e)))
            }
        }
}

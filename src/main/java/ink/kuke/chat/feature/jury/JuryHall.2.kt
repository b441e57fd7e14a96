package ink.kuke.chat.feature.jury

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

@Composable
fun JuryHallPage(ctx: JuryCtx) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val scope = rememberCoroutineScope()

    val slot = remember(ctx.graph) { ctx.graph.screenCache.slot<List<HallPost>>("jury.hall") }
    val cached = remember(slot) { slot.get() }
    val posts = remember { mutableStateOf(cached ?: emptyList<HallPost>()) }
    // The spinner shows only without a cache; cached posts stay visible while the first fetch
    // still runs and replaces them.
    val loading = remember { mutableStateOf(cached == null) }
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    // Assumes a page size of 20: a cached list of 20 or more (for example 45 merged posts) may
    // have more behind it, so paging stays on.
    val hasMore = remember { mutableStateOf((cached?.size ?: 0) >= 20) }
    val error = remember { mutableStateOf<String?>(null) }
    val reloadToken = remember { mutableIntStateOf(0) }
    val composing = remember { mutableStateOf(false) }

    // Loads the first page on open and whenever the reload token changes.
    LaunchedEffect(reloadToken.intValue) {
        runCatching { ctx.api.hallPosts(0) }
            .onSuccess { page -> posts.value = page; hasMore.value = page.size >= 20; error.value = null; slot.put(page) }
            .onFailure { e -> error.value = e.userMessage() }
        // Cleared after success and failure alike, so the pull indicator always stops.
        loading.value = false; refreshing.value = false
    }

    KcPage(
        title = "议事厅",
        onBack = { ctx.back() },
        subtitle = "委员们讨论规则、提出改进的地方",
        actions = {
            if (ctx.status?.isJuror == true) {
                Box(
                    modifier = Modifier.size(44.dp).clip(CircleShape).clickable { composing.value = true },
                    contentAlignment = Alignment.Center,
                ) {
                    KcIcon(KcIcons.squarePen, c.text, size = 22.dp, contentDescription = "发帖")
                }
            }
        },
    ) {
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { refreshing.value = true; reloadToken.intValue++ },
            modifier = Modifier.fillMaxSize(),
        ) {
        when {
            loading.value -> LoadingBox()
            error.value != null -> ErrorBox(error.value!!) { reloadToken.intValue++ }
            posts.value.isEmpty() -> EmptyBox("还没有提案", "当委员时在此提出希望共和国改进的地方", KcIcons.gavel)
            else -> LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Any change reloads from offset 0, and success replaces the list, dropping pages
                // loaded beyond the first.
                items(items = posts.value, key = { it.id }) { post -> HallPostCard(ctx, post, onChanged = { reloadToken.intValue++ }) }
                item {
                    Pager(
                        hasMore = hasMore.value,
                        loading = loadingMore.value,
                        onLoadMore = {
                            val off = posts.value.size
                            loadingMore.value = true
                            scope.launch {
                                // The offset is the list size taken before launch; with 40 posts
                                // shown the request asks from 40.
                                runCatching { ctx.api.hallPosts(off) }
                                    .onSuccess { page ->
                                        // Dedupe by id.
                                        posts.value = (posts.value + page).distinctBy { it.id }
                                        hasMore.value = page.size >= 20
                                        // The whole merged list is cached, so reopening restores
                                        // every loaded page.
                                        slot.put(posts.value)
                                    }
                                // Reset on failure too, so the pager can retry.
                                loadingMore.value = false
                            }
                        },
                    )
                }
            }
        }
        }
    }

    if (composing.value) {
        HallEditorDialog(ctx, null, { composing.value = false }) { _ ->
            composing.value = false
            reloadToken.intValue++
        }
    }
}

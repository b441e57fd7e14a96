/*
 * Renders the feed of one topic. TopicScreen gets a view model for the topic, keeps four overlay
 * states and passes them to TopicFeed; the rows set those states, and TopicScreen then draws the
 * image viewer, repost sheet, share sheet or delete dialog for whichever state is non-null.
 * TopicFeed reads the list for the selected sort and shows one of four bodies: skeletons, an
 * error, an empty prompt, or the posts with a footer. TopicHeader, TopicEmpty and PostSkeleton are
 * the stateless pieces it draws.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.ComposePostRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcDimens
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.delay

private const val TOPIC_SCOPE = "square"

@Composable
fun TopicScreen(graph: AppGraph, name: String) {
    val colors = KcTheme.colors
    val nav = LocalAppNav.current

    // The store key is lowercased, so "#Kotlin" and "#kotlin" get the same view model. The model
    // is still built with the name as typed, so whichever spelling arrives first creates the
    // instance.
    val key = "topic:" + name.lowercase()
    val model = viewModel<TopicViewModel>(
        key = key,
        factory = viewModelFactory { initializer { TopicViewModel(graph, name) } },
    )
    // The session is collected with lifecycle awareness. A null session gives a null currentUser,
    // and the rows receive that null.
    val privacyMode by graph.session.session.collectAsStateWithLifecycle()
    val currentUser = privacyMode?.user

    // The list rows set these states; the overlays below read them.
    val viewerState = remember { mutableStateOf<Pair<List<String>, Int>?>(null) }
    val shareState = remember { mutableStateOf<Post?>(null) }
    val deleteState = remember { mutableStateOf<Post?>(null) }
    val repostState = remember { mutableStateOf<Post?>(null) }
    val (viewerImages, setViewerImages) = viewerState
    val (shareTarget, setShareTarget) = shareState
    val (deleteTarget, setDeleteTarget) = deleteState
    val (repostTarget, setRepostTarget) = repostState

    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.ensureLoaded() }
    // Keyed on the notice, so a new notice cancels the pending delay and gets its own full 2600 ms
    // before it is cleared. Once the notice is cleared, the effect restarts, sees null and does
    // nothing.
    LaunchedEffect(model.notice) {
        if (model.notice != null) {
            delay(2600)
            model.notice = null
        }
    }

    // The prefill is set before navigating, so the compose screen opens with "#name " (tag plus a
    // trailing space) ready for typing.
    val onCompose: () -> Unit = {
        ComposePostPrefill.set("#$name ")
        nav.go(ComposePostRoute)
    }

    // The page title shows the name as passed in, not the lowercased key.
    KcPage("#$name", onBack = { nav.back() }) {
        TopicFeed(
            model = model,
            colors = colors,
            name = name,
            onCompose = onCompose,
            currentUser = currentUser,
            nav = nav,
            sharing = shareState,
            viewer = viewerState,
            deleting = deleteState,
            reposting = repostState,
        )
    }

    // The overlays come after KcPage, so they draw above it. Each one hands its state back to null
    // when dismissed.
    viewerImages?.let { (images, index) ->
        ImageViewer(images, index) { setViewerImages(null) }
    }
    // Dismiss and done both clear the target, so the sheet closes either way.
    repostTarget?.let { post ->
        RepostSheet(graph, post, onDismiss = { setRepostTarget(null) }, onDone = { setRepostTarget(null) })
    }
    shareTarget?.let { post ->
        ShareSheet(graph, "分享动态", postShareText(post), postShareCard(post)) {
            setShareTarget(null)
        }
    }
    // Confirming deletes and then clears the target. Dismissing or cancelling only clears it, so
    // the post stays.
    deleteTarget?.let { post ->
        AlertDialog(
            onDismissRequest = { setDeleteTarget(null) },
            confirmButton = {
                TextButton(onClick = { model.delete(post); setDeleteTarget(null) }) { Text("删除", color = colors.danger) }
            },
            dismissButton = { TextButton(onClick = { setDeleteTarget(null) }) { Text("取消") } },
            title = { Text("删除这条动态？") },
            text = { Text("删除后将无法恢复。") },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TopicFeed(
    model: TopicViewModel,
    colors: KcColors,
    name: String,
    onCompose: () -> Unit,
    currentUser: User?,
    nav: AppNav,
    sharing: MutableState<Post?>,
    viewer: MutableState<Pair<List<String>, Int>?>,
    deleting: MutableState<Post?>,
    reposting: MutableState<Post?>,
) {
    val list = rememberLazyListState()
    // The list of the selected sort; switching sorts swaps in another list.
    val current = model.getCurrent()
    // Keyed on the current list, so switching sorts stops the old observer and starts one for the
    // new list.
    LaunchedEffect(list, current) { observeVisibleIndex(list, current, model) }
    PullToRefreshBox(
        isRefreshing = current.refreshing,
        onRefresh = remember(model) { RefreshAction(model) },
    ) {
        LazyColumn(
            state = list,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The fixed string keys let the header rows keep their identity as the body below them
            // changes.
            item("head-spacer") { Spacer(Modifier.height(KcDimens.radiusSm)) }
            item("head") { TopicHeaderItem(name, model, onCompose) }
            when {
                // Skeletons only before the first load; a reload keeps the posts on screen.
                current.loading && !current.loaded -> items(3, key = { "sk-$it" }) {
                    PostSkeleton()
                }
                // The error replaces the list only while no posts are loaded.
                current.error != null && current.posts.isEmpty() -> item("error") {
                    TopicErrorItem(current, model)
                }
                // The error branch is checked first, so a failed load with no posts shows the
                // error, never the empty prompt.
                current.loaded && current.posts.isEmpty() -> item("empty") { TopicEmptyItem(onCompose) }
                else -> {
                    // Rows are keyed by post id, so removing a post (after delete, for example)
                    // shifts the others without recreating them.
                    items(
                        current.posts.size,
                        key = TopicItemKey({ "post-${it.id}" }, current.posts),
                        contentType = TopicItemContentType(TopicItemDefaultContentType, current.posts),
                    ) { i ->
                        TopicItemContent(current.posts, currentUser, nav, model, name, sharing, viewer, deleting, reposting)(this, i)
                    }
                    // The footer is only in the last branch, after the posts. It still appears
                    // when none of the earlier cases match, for example while not loading, not
                    // loaded and with no posts.
                    item("pager") { PostFeedFooter(current, colors) }
                }
            }
        }
    }
}

@Composable
internal fun TopicHeader(
    title: String,
    count: Int?,
    sort: String,
    onSortSelect: (String) -> Unit,
    onCompose: () -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(colors.panel)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(52.dp).clip(RoundedCornerShape(15.dp)).background(colors.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                KcIcon(KcIcons.hash, tint = colors.accent, size = 26.dp)
            }
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                Text(
                    title, color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.W800,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    count?.takeIf { it > 0 }?.let { "${wanCount(it)} 条动态" } ?: "话题",
                    color = colors.muted, style = type.caption,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.clip(RoundedCornerShape(12.dp))
                    .background(colors.active)
                    .padding(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair is a sort value (passed to onSortSelect) and its label. An option is
                // highlighted only when sort equals its value, so any other sort string highlights
                // neither.
                listOf("latest" to "最新", "hot" to "热门").forEach { option ->
                    val (value, label) = option
                    val selected = sort == value
                    Text(
                        label,
                        color = if (selected) colors.text else colors.muted,
                        style = type.secondary,
                        fontWeight = if (selected) FontWeight.W700 else FontWeight.W600,
                        modifier = Modifier.tap { onSortSelect(value) }
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (selected) colors.panel else Color.Transparent)
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    )
                }
            }
            // The weighted spacer pushes the compose button to the row's end, whatever the width
            // of the sort pills.
            Spacer(Modifier.weight(1f))
            // The same tap-first order makes the whole padded button the touch target.
            Row(
                modifier = Modifier.tap(onClick = onCompose)
                    .clip(RoundedCornerShape(18.dp))
                    .background(colors.fill)
                    .padding(start = 12.dp, end = 14.dp, top = 7.dp, bottom = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                KcIcon(KcIcons.plus, tint = colors.onFill, size = 16.dp)
                Text(
                    "发动态", color = colors.onFill, style = type.secondary,
                    fontWeight = FontWeight.W600, modifier = Modifier.padding(start = 4.dp),
                )
            }
        }
    }
}

@Composable
internal fun TopicEmpty(onCompose: () -> Unit) {
    val colors = KcTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 56.dp, bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        KcIcon(KcIcons.hash, tint = colors.subtle, size = 34.dp)
        Text("这个话题下还没有动态", color = colors.muted, style = KcTheme.type.secondary, modifier = Modifier.padding(top = 10.dp))
        Text(
            "发第一条", color = colors.accent, style = KcTheme.type.secondary, fontWeight = FontWeight.W600,
            modifier = Modifier.padding(top = 12.dp).tap(onClick = onCompose)
                .clip(RoundedCornerShape(16.dp))
                .background(colors.accentSoft)
                .padding(horizontal = 16.dp, vertical = 7.dp),
        )
    }
}

@Composable
fun PostSkeleton() {
    val colors = KcTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.panel)
            .padding(horizontal = 14.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 40 dp circle stands in for the avatar.
            Box(Modifier.size(40.dp).clip(CircleShape).background(colors.active))
            Column(Modifier.padding(start = 10.dp)) {
                // The two short bars stand in for the name and the second line beside the avatar.
                Box(Modifier.width(96.dp).height(12.dp).clip(RoundedCornerShape(6.dp)).background(colors.active))
                Box(Modifier.padding(top = 6.dp).width(64.dp).height(10.dp).clip(RoundedCornerShape(5.dp)).background(colors.active))
            }
        }
        Box(Modifier.padding(top = 14.dp).fillMaxWidth().height(12.dp).clip(RoundedCornerShape(6.dp)).background(colors.active))
        // The second body bar fills 72% of the width, so it reads as a shorter final line of text.
        Box(Modifier.padding(top = 8.dp).fillMaxWidth(0.72f).height(12.dp).clip(RoundedCornerShape(6.dp)).background(colors.active))
    }
}

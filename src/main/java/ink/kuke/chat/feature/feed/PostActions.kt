/*
 * Provides bottom sheets for editing and reposting a feed post, a screen listing who liked a post,
 * and the two functions that submit an edit or a repost. Each sheet keeps its form in remembered
 * MutableState values: text, visibility, a busy flag and an error message. Submitting sets the
 * busy flag at once, then calls PostsApi in a coroutine from the sheet's scope. Failures are shown
 * through userMessage, and the flag is cleared after either outcome. While the flag is set, inputs
 * are disabled and the sheet refuses to be dismissed. A friends list is loaded once per sheet so
 * that mentions in the trimmed body can be matched against it.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.EmptyState
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the three visibility values as chips in a fixed order and marks the one equal to
 * selected with accent colours and heavier weight. Tapping only reports the value, so the caller
 * must write it back to its state for the highlight to move. A selected value outside the three
 * leaves no chip highlighted.
 */
@Composable
internal fun VisibilityPicker(selected: String, enabled: Boolean, onChange: (String) -> Unit) {
    val c = KcTheme.colors
    val t = KcTheme.type
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        listOf("public", "friends", "private").forEach { v ->
            val sel = selected == v
            Text(
                visibilityLabel(v),
                style = t.secondary,
                color = if (sel) c.accent else c.muted,
                fontWeight = if (sel) FontWeight.W700 else FontWeight.W600,
                modifier = Modifier
                    .tap(enabled, scale = 0.96f) { onChange(v) }
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (sel) c.accentSoft else c.active)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            )
        }
    }
}

/**
 * BasicTextField has no placeholder, so the Box stacks the hint underneath the field and shows it
 * only while value is empty; minHeight is read as dp.
 */
@Composable
private fun SheetTextArea(value: String, onValueChange: (String) -> Unit, hint: String, enabled: Boolean, minHeight: Int) {
    val c = KcTheme.colors
    val t = KcTheme.type
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = minHeight.dp).clip(RoundedCornerShape(12.dp))
            .background(c.panelMuted).padding(12.dp),
    ) {
        // Drawn before the field so the field sits on top and still receives input.
        if (value.isEmpty()) Text(hint, style = t.body, color = c.subtle)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
            textStyle = t.body.copy(color = c.text),
            cursorBrush = SolidColor(c.accent),
        )
    }
}

/**
 * The title takes all leftover width through weight(1f), which pushes the subtitle to the end,
 * where it acts as the action button; active drives both whether it responds to taps and its
 * filled or muted colours.
 */
@Composable
private fun SheetHeader(title: String, subtitle: String, active: Boolean, onClick: () -> Unit) {
    val c = KcTheme.colors
    val t = KcTheme.type
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = t.title, color = c.text, modifier = Modifier.weight(1f))
        Text(
            subtitle,
            style = t.rowTitle,
            color = if (active) c.onFill else c.subtle,
            modifier = Modifier
                .tap(active, scale = 0.94f) { onClick() }
                .clip(RoundedCornerShape(16.dp))
                .background(if (active) c.fill else c.panelMuted)
                .padding(horizontal = 16.dp, vertical = 7.dp),
        )
    }
}

/** 选择 @提及 用的好友列表，失败静默（不影响主流程）。 */
@Composable
private fun rememberFriends(api: PostsApi): List<User> {
    // Remembered so the same list instance is returned on every recomposition, and callers holding
    // it see the fetched friends appear.
    val friends = remember { mutableStateListOf<User>() }
    // Keyed on Unit, so the fetch runs once while the caller stays in composition; a failure is
    // swallowed and leaves the list empty.
    LaunchedEffect(Unit) {
        // Clearing before addAll keeps entries from doubling if the effect runs again.
        runCatching { api.friends() }.onSuccess { friends.clear(); friends.addAll(it) }
    }
    return friends
}

/**
 * 编辑自己的动态：预填原文/原图，可改正文与可见性、移除图（当前图集即全集），
 * 保存调 [PostsApi.update]（后端会重新过审核）。返回更新后的 Post。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditPostSheet(graph: AppGraph, post: Post, onDismiss: () -> Unit, onSaved: (Post) -> Unit) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val scope = rememberCoroutineScope()
    val api = remember { PostsApi(graph.api) }
    val friends = rememberFriends(api)

    // These are seeded from post only on first composition; a later post argument does not reset
    // what the user typed.
    val text = remember { mutableStateOf(post.content) }
    val visibility = remember { mutableStateOf(post.visibility) }
    // A separate copy of post.imageUrls, so removing a thumbnail changes only the form and can be
    // compared against the original.
    val images = remember { mutableStateListOf<String>().apply { addAll(post.imageUrls) } }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    val isRepost = post.repostOfId != null
    // Text is compared after trimming, so content "hi" edited to "hi  " counts as unchanged;
    // images compare as an ordered list, so removing any one counts as a change.
    val changed = text.value.trim() != post.content.trim() || visibility.value != post.visibility || images.toList() != post.imageUrls
    // Saving also requires a non-empty result: non-blank text or at least one image. A repost may
    // be saved with neither. For example, a plain post with its text cleared and every image
    // removed cannot be saved.
    val canSave = !saving.value && changed && (text.value.isNotBlank() || images.isNotEmpty() || isRepost)

    ModalBottomSheet(
        onDismissRequest = { if (!saving.value) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.panel,
    ) {
        Column(Modifier.fillMaxWidth().imePadding().navigationBarsPadding().padding(bottom = 16.dp)) {
            SheetHeader(
                "编辑动态",
                if (saving.value) "保存中" else "保存",
                active = canSave,
                onClick = EditPostSheetSaveAction(canSave, scope, saving, error, text, api, post, images, friends, visibility, onSaved),
            )

            Column(Modifier.padding(horizontal = 20.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SheetTextArea(
                    value = text.value,
                    onValueChange = { if (it.length <= POST_MAX_LENGTH) text.value = it },
                    hint = if (isRepost) "说点什么（选填）" else "分享点什么…",
                    enabled = !saving.value,
                    minHeight = 140,
                )

                if (images.isNotEmpty()) {
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        images.toList().forEach { url ->
                            Box(Modifier.size(88.dp).clip(RoundedCornerShape(10.dp)).background(c.panelMuted)) {
                                AsyncImage(
                                    model = Endpoints.absolute(url), contentDescription = null, contentScale = ContentScale.Crop,
                                    modifier = Modifier.matchParentSize(),
                                )
                                Box(
                                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp).tap(!saving.value, scale = 0.9f) { images.remove(url) }
                                        .clip(CircleShape).background(c.scrim),
                                    contentAlignment = Alignment.Center,
                                ) { KcIcon(KcIcons.close, tint = Color.White, size = 13.dp) }
                            }
                        }
                    }
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    VisibilityPicker(visibility.value, enabled = !saving.value) { visibility.value = it }
                    Spacer(Modifier.weight(1f))
                    // The counter shows the raw length including surrounding spaces, while the
                    // saved body is trimmed.
                    Text("${text.value.length} / 2000", style = t.caption, color = c.subtle)
                }
                Text("改动后会重新进入审核；输入 # 添加话题、@ 提醒好友。", style = t.caption, color = c.subtle)
                error.value?.let { Text(it, style = t.secondary, color = c.danger) }
            }
        }
    }
}

/**
 * 转发动态：写附言 + 可见性，下方以卡片预览原动态；提交调 [PostsApi.repost]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RepostSheet(graph: AppGraph, post: Post, onDismiss: () -> Unit, onDone: (Post) -> Unit) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val scope = rememberCoroutineScope()
    val api = remember { PostsApi(graph.api) }
    val friends = rememberFriends(api)

    val text = remember { mutableStateOf("") }
    // A new repost starts as public regardless of the source post's visibility.
    val visibility = remember { mutableStateOf("public") }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // 卡片预览：若本就是转发，显示原转发的原文；否则显示本条
    val srcName = post.repostOf?.author?.displayName ?: post.repostOf?.let { "用户 ${it.authorId}" } ?: post.authorName
    val srcContent = post.repostOf?.content ?: post.content
    // Only a null repostOf falls back to this post's images, so a repost of a text-only post shows
    // no thumbnail.
    val srcImages = post.repostOf?.imageUrls ?: post.imageUrls

    ModalBottomSheet(
        onDismissRequest = { if (!sending.value) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.panel,
    ) {
        Column(Modifier.fillMaxWidth().imePadding().navigationBarsPadding().padding(bottom = 16.dp)) {
            SheetHeader(
                "转发到动态",
                if (sending.value) "转发中" else "转发",
                active = !sending.value,
                onClick = RepostSheetSendAction(scope, sending, error, text, api, post, friends, visibility, onDone),
            )

            Column(Modifier.padding(horizontal = 20.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SheetTextArea(
                    value = text.value,
                    onValueChange = { if (it.length <= POST_MAX_LENGTH) text.value = it },
                    hint = "说点什么吧（选填）",
                    enabled = !sending.value,
                    minHeight = 88,
                )

                // 原动态预览卡片
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.panelMuted).padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the first image of the source is shown, as a 52dp cropped thumbnail.
                    if (srcImages.isNotEmpty()) {
                        AsyncImage(
                            model = Endpoints.absolute(srcImages.first()), contentDescription = null,
                            contentScale = ContentScale.Crop, modifier = Modifier.padding(end = 10.dp).size(52.dp).clip(RoundedCornerShape(8.dp)).background(c.panel),
                        )
                    }
                    Column(Modifier.weight(1f)) {
                        Text("@$srcName", style = t.caption, color = c.accent, fontWeight = FontWeight.W600, maxLines = 1)
                        // A blank source body is replaced with a placeholder label so the card
                        // never shows an empty line.
                        Text(srcContent.ifBlank { "（图片动态）" }, style = t.secondary, color = c.text, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                }

                VisibilityPicker(visibility.value, enabled = !sending.value) { visibility.value = it }
                error.value?.let { Text(it, style = t.secondary, color = c.danger) }
            }
        }
    }
}

/** 点过赞的人。 */
@Composable
fun PostLikesScreen(graph: AppGraph, postId: Long) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val nav = LocalAppNav.current
    val api = remember { PostsApi(graph.api) }
    val likes = remember { mutableStateOf<List<PostLike>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableStateOf(0) }

    // Keyed on reload.value, so each retry relaunches the request. likes is not reset, and error
    // is cleared only on success. After a failure, the error box therefore stays visible during a
    // retry until a later fetch succeeds.
    LaunchedEffect(reload.value) {
        runCatching { api.likes(postId) }
            .onSuccess { likes.value = it; error.value = null }
            .onFailure { error.value = userMessage(it) }
    }

    // The count subtitle appears only once a list has loaded.
    KcPage("赞过的人", onBack = { nav.back() }, subtitle = likes.value?.let { "${it.size} 人" }) {
        val list = likes.value
        when {
            // The elvis repeats the null check because error.value is re-read and cannot be
            // smart-cast.
            list == null && error.value != null -> ErrorBox(error.value ?: "", onRetry = { reload.value++ })
            list == null -> LoadingBox()
            list.isEmpty() -> EmptyState("还没有人赞过")
            else -> LazyColumn(
                Modifier.fillMaxSize().background(c.panel),
                contentPadding = PaddingValues(vertical = 6.dp),
            ) {
                // The row key is the like's id unless it is 0, in which case it falls back to
                // userId; for example, id 0 with userId 42 gives key 42.
                items(list.size, key = { list[it].id.takeIf { id -> id != 0L } ?: list[it].userId }) { idx ->
                    PostLikeItemContent(list, nav, c, t).Content(this, idx)
                }
            }
        }
    }
}

/** Saves an edited post (the edit sheet's save button): text, visibility and the kept images. */
internal fun editPostSheetSave(
    canSave: Boolean,
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    textState: MutableState<String>,
    api: PostsApi,
    post: Post,
    images: SnapshotStateList<String>,
    friends: List<User>,
    visibilityState: MutableState<String>,
    onSaved: (Post) -> Unit,
) {
    // Ignores the call when the caller computed that saving is not allowed at this moment.
    if (!canSave) return
    // The busy flag is set and the old error cleared synchronously, before the coroutine starts.
    // The sheet therefore disables its inputs and blocks dismissal on the next recomposition.
    savingState.value = true; errorState.value = null
    scope.launch {
        // The trimmed body is both what gets sent and what mentions and topics are extracted from,
        // so a name in leading or trailing spaces is treated the same.
        val body = textState.value.trim()
        runCatching {
            // Sends a snapshot of the images still kept in the form, so later taps on the list
            // don't alter the request.
            api.update(post.id, body, visibilityState.value, images.toList(),
                mentionIds = extractMentionIds(body, friends), topicNames = extractTopicNames(body))
        }.onSuccess { onSaved(it) }.onFailure { errorState.value = userMessage(it) }
        // Reached after success or failure alike, re-enabling the form.
        savingState.value = false
    }
}

/** Sends a repost of [post] with the written remark (the repost sheet's send button). */
internal fun repostSheetSend(
    scope: CoroutineScope,
    sendingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    textState: MutableState<String>,
    api: PostsApi,
    post: Post,
    friends: List<User>,
    visibilityState: MutableState<String>,
    onDone: (Post) -> Unit,
) {
    // Reads the live flag rather than a captured value, so a second tap while a repost is in
    // flight does nothing.
    if (sendingState.value) return
    sendingState.value = true; errorState.value = null
    scope.launch {
        val body = textState.value.trim()
        runCatching {
            // Only the source post's id is sent along with the remark; an empty remark is passed
            // as an empty string.
            api.repost(post.id, body, visibilityState.value,
                mentionIds = extractMentionIds(body, friends), topicNames = extractTopicNames(body))
        }.onSuccess { onDone(it) }.onFailure { errorState.value = userMessage(it) }
        // Cleared after both outcomes; on success onDone has already been called with the new
        // Post.
        sendingState.value = false
    }
}

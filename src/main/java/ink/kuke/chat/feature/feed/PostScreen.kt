/*
 * Builds the post detail page. PostScreen gets a per-post PostViewModel and the session user, and
 * keeps remembered flags for the share, edit, repost and delete overlays and for the image viewer.
 * The page body sets those flags, and PostScreen draws the matching overlay after the page.
 * CommentsHeader switches the comment sort, ThreadView shows a root comment with foldable replies
 * made of CommentRow, and CommentBar edits, suggests and sends comments through the same model.
 * Short notices set on the model are cleared by a delayed effect.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.EmptyState
import ink.kuke.chat.ui.components.ErrorState
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.duotone
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PostScreen(graph: AppGraph, postId: Long) {
    val colors = KcTheme.colors
    val nav = LocalAppNav.current
    // The key "post-$postId" gives each post its own model in the store. Without it, a second post
    // opened under the same owner would reuse the first post's model. The initializer runs only
    // when no model exists yet for this key.
    val vm = viewModel<PostViewModel>(key = "post-$postId",
        factory = viewModelFactory { initializer { PostViewModel(graph, postId) } })
    // The session is collected as lifecycle-aware state, so `me` is null whenever there is no
    // session, and the body receives that null.
    val session by graph.session.session.collectAsStateWithLifecycle()
    val me = session?.user
    // Holds the image list and the start index for the viewer; null means the viewer is closed.
    val viewerImages = remember { mutableStateOf<Pair<List<String>, Int>?>(null) }
    val showShare = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val showEditPost = remember { mutableStateOf(false) }
    val showRepost = remember { mutableStateOf(false) }
    val inputFocus = remember { FocusRequester() }
    val showComments = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // 提示条 2.6 秒后自动消失
    LaunchedEffect(vm.notice) { if (vm.notice != null) { delay(2600); vm.notice = null } }

    KcPage(
        title = "动态详情",
        onBack = { nav.back() },
        actions = {
            if (vm.post != null) {
                // The share icon appears only once the post has loaded, because the share text and
                // card below are built from the post.
                Box(Modifier.size(44.dp).tap(scale = 0.9f) { showShare.value = true },
                    contentAlignment = Alignment.Center) {
                    KcIcon(KcIcons.share, colors.text, size = 22.dp, contentDescription = "分享")
                }
            }
        },
    ) {
        // The page body (post, comments, comment bar, notice) reads everything from the model
        // and sets the sheet and dialog states that the overlays below show.
        PostScreenContent(
            vm, scope, me, inputFocus, refreshing, nav, colors,
            showShare, viewerImages, showDelete, showEditPost, showRepost,
        )()
    }

    // 点图打开查看器
    viewerImages.value?.let { (imgs, idx) ->
        ImageViewer(imgs, idx) { viewerImages.value = null }
    }

    // A local copy lets the null check below hold for both share builders, even though `vm.post`
    // is read from the model.
    val detailPost = vm.post
    // The sheet needs both the flag and a loaded post. If the post becomes null while the flag is
    // still true, the sheet disappears, and it returns once the post is back.
    if (showShare.value && detailPost != null) {
        val shareText = postShareText(detailPost)
        ShareSheet(
            graph,
            "分享动态",
            shareText,
            postShareCard(detailPost),
        ) { showShare.value = false }
    }
    // 编辑动态弹层：保存后就地替换
    if (showEditPost.value) vm.post?.let { p ->
        EditPostSheet(graph, p, { showEditPost.value = false }) { saved ->
            showEditPost.value = false
            // The flag is cleared before the edited post is swapped in, so the sheet closes and
            // the page redraws from the saved copy.
            vm.replacePost(saved)
            vm.notice = "已保存"
        }
    }
    // 转发弹层
    if (showRepost.value) vm.post?.let { p ->
        RepostSheet(graph, p, { showRepost.value = false }) {
            // A repost only closes the sheet and shows a notice; the post on this page is left
            // unchanged.
            showRepost.value = false
            vm.notice = "已转发到你的动态"
        }
    }
    // 删除动态确认：删除成功后返回上一页
    if (showDelete.value) {
        // The confirm button closes the dialog first. Back navigation is handed to deletePost as a
        // callback, not called here directly.
        AlertDialog(onDismissRequest = { showDelete.value = false },
            title = { Text("要删除这条动态吗？", style = KcTheme.type.body) },
            text = { Text("删除后无法恢复", style = KcTheme.type.secondary) },
            confirmButton = { TextButton(onClick = {
                showDelete.value = false
                vm.deletePost { nav.back() }
            }) { Text("删除", color = colors.danger) } },
            dismissButton = { TextButton(onClick = { showDelete.value = false }) { Text("取消") } },
        )
    }
}

/** 「评论 N」标题 + 右侧「最热 | 最新」排序切换。 */
@Composable
internal fun CommentsHeader(count: Int, hot: Boolean, onSortChange: (Boolean) -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp).background(colors.panel)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight pushes the two sort labels to the right edge.
        Text("评论 $count", Modifier.weight(1f), color = colors.text, style = type.title)
        // There are two fixed options with the hot option first. A label is highlighted when `hot`
        // equals its flag, so hot=false highlights 最新. Tapping a label calls onSortChange even if
        // it is already selected.
        listOf(true to "最热", false to "最新").forEach { (isHot, label) ->
            val on = hot == isHot
            Text(
                label,
                Modifier.tap(scale = 0.94f) { onSortChange(isHot) }.padding(start = 6.dp)
                    .clip(RoundedCornerShape(12.dp)).background(if (on) colors.accentSoft else colors.panel)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = if (on) colors.accent else colors.subtle,
                style = type.secondary,
            )
        }
    }
}

/** 根评论 + 可折叠的回复：折叠时只显示前 2 条，多于 2 条或已展开时给出展开/收起入口。 */
@Composable
internal fun ThreadView(
    thread: CommentThread,
    model: PostViewModel,
    post: Post,
    currentUserId: Long?,
    onAuthorClick: (Long) -> Unit,
    onReply: (PostComment) -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // Expansion state lives on the model and is keyed by root id, so it does not depend on this
    // composable staying in composition.
    val expanded = model.isExpanded(thread.root.id)
    Column(Modifier.fillMaxWidth().background(colors.panel).padding(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 8.dp)) {
        CommentRow(thread.root, post, model, currentUserId, 36, onAuthorClick, onReply)
        if (thread.replies.isNotEmpty()) {
            // The 46dp start inset is the root avatar (36) plus the 10dp gap before the root's
            // text column, so the reply box lines up under the root text.
            Column(Modifier.padding(start = 46.dp, top = 2.dp).fillMaxWidth()
                .clip(RoundedCornerShape(10.dp)).background(colors.panelMuted).padding(horizontal = 10.dp, vertical = 4.dp)) {
                // Example: with 5 replies collapsed, 2 are shown plus "共 5 条回复". With 2 replies
                // collapsed, both are shown and no link appears. When expanded, "收起回复" shows even
                // for a single reply.
                val list = if (expanded) thread.replies else thread.replies.take(2)
                list.forEach { CommentRow(it, post, model, currentUserId, 26, onAuthorClick, onReply) }
                if (thread.replies.size > 2 || expanded) {
                    Text(
                        if (expanded) "收起回复"
                        else "共 ${thread.replies.size} 条回复，点击查看",
                        Modifier.tap(scale = 0.97f) { model.toggleExpanded(thread.root.id) }.padding(vertical = 8.dp),
                        color = colors.accent, style = type.caption,
                    )
                }
            }
        }
    }
}

/** 单条评论：头像 + 作者/好友/审核中标记 + 回复前缀与正文 + 「时间 回复 删除」 + 右侧点赞列。 */
@Composable
private fun CommentRow(
    comment: PostComment,
    post: Post,
    vm: PostViewModel,
    currentUserId: Long?,
    avatarSize: Int,   // 根评论 36，回复 26
    onAuthorClick: (Long) -> Unit,
    onReply: (PostComment) -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // 删除评论前的确认弹窗
    val confirmDelete = remember { mutableStateOf(false) }
    // Falls back to a name built from the id when the author object is missing. The same name is
    // used for the avatar.
    val name = comment.author?.displayName ?: "用户 ${comment.authorId}"
    // Delete is offered only on the signed-in user's own comments. With no user id it is hidden
    // for every comment.
    val canDelete = currentUserId != null && comment.authorId == currentUserId

    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.tap(scale = 0.94f) { onAuthorClick(comment.authorId) }) {
            Avatar(comment.author?.avatarUrl, name, seed = comment.authorId, size = avatarSize.dp)
        }
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(name, Modifier.weight(1f), color = colors.text, style = type.secondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The friend tag is skipped for the post author, so at most one of 作者/好友 shows.
                // The pending tag is independent and can appear next to either.
                if (comment.authorId == post.authorId) SmallTag("作者", colors.accent, colors.accentSoft)
                if (comment.authorId != post.authorId && vm.isFriend(comment.authorId)) SmallTag("好友", colors.ok, colors.ok.copy(alpha = 0.14f))
                if (comment.moderationStatus == "pending") SmallTag("审核中", colors.warn, colors.warn.copy(alpha = 0.14f))
            }
            // 只有小头像的回复才加「回复 @x：」前缀
            val prefix = if (avatarSize < 30 && comment.parentId != null)
                // Only rows drawn with the 26dp reply avatar get a prefix, and only when parentId
                // is set and the parent author's name is known. Otherwise the text is just the
                // content.
                comment.parentAuthor?.displayName?.let { "回复 @$it：" } else null
            val handler = LocalUriHandler.current
            val linkColor = colors.accent
            // Keyed by content, prefix and link colour, so the styled text is rebuilt only when
            // one of these changes. The handler is not a key, so the one captured at first build
            // is used.
            val annotated = remember(comment.content, prefix, linkColor) {
                // The prefix is joined before the content, so link detection runs over the
                // combined string. Failures when opening a URL are caught by runCatching and
                // ignored, so a link that cannot be opened does not crash the row.
                postAnnotated((prefix ?: "") + comment.content, linkColor, {}) { url ->
                    runCatching { handler.openUri(url) }
                }
            }
            Text(
                text = annotated, modifier = Modifier.padding(top = 2.dp),
                color = colors.text, style = type.body,
            )
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(postTime(comment.createdAt), color = colors.subtle, style = type.caption)
                Text("回复", Modifier.tap(scale = 0.94f) { onReply(comment) },
                    color = colors.muted, style = type.caption)
                if (canDelete) Text("删除", Modifier.tap(scale = 0.94f) { confirmDelete.value = true },
                    color = colors.muted, style = type.caption)
            }
        }
        // 点赞列：心形 + 计数
        Column(
            Modifier.tap(scale = 0.90f) { vm.toggleCommentLike(comment) }
                .padding(start = 6.dp, top = 2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // likedByMe picks both the filled heart and the danger tint.
            val tint = comment.likedByMe
            KcIcon(if (tint) KcIcons.heart.duotone() else KcIcons.heart, contentDescription = null,
                size = 18.dp, tint = if (tint) colors.danger else colors.subtle)
            // The count shows only when positive, so an unliked comment shows the bare heart.
            if (comment.likeCount > 0) {
                Text(compactCount(comment.likeCount),
                    color = if (comment.likedByMe) colors.danger else colors.subtle, style = type.caption)
            }
        }
    }

    // Each row owns its own confirm flag. The flag is cleared before deleteComment runs, so the
    // dialog closes at once whatever the delete does.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("要删除这条评论吗？", style = KcTheme.type.body) },
            confirmButton = { TextButton(onClick = { confirmDelete.value = false; vm.deleteComment(comment) }) { Text("删除", color = colors.danger) } },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("取消") } },
        )
    }
}

/** 底部评论栏：@/# 联想弹层 + 回复条 + 头像 + 输入框 + 发送钮。 */
@Composable
internal fun CommentBar(
    vm: PostViewModel,
    post: Post,
    avatarUrl: String?,
    displayName: String,
    userId: Long,
    requester: FocusRequester,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val scope = rememberCoroutineScope()
    // 用 TextFieldValue 才能拿到光标位置，供 @/# 联想使用
    val field = remember { mutableStateOf(TextFieldValue("")) }
    // Reads and writes go through `field`. The same state object is passed to sendComment, so it
    // sees the current text and cursor.
    var value by field

    // 待审或被驳回的动态不能评论
    val disabledHint = when (post.moderationStatus) {
        "pending" -> "动态审核通过后才能评论"
        "rejected" -> "未通过审核的动态不能评论"
        else -> null
    }

    // The trigger is computed from the text and the cursor end. It is forced to null on a pending
    // or rejected post, so no suggestion popup shows there.
    val trigger = if (disabledHint == null) inputTrigger(value.text, value.selection.end) else null
    // Topic suggestions are fetched through the model's api for the current trigger.
    val topics = rememberTopicSuggestions(vm.api, trigger)
    Column(
        Modifier.fillMaxWidth().background(colors.panel).navigationBarsPadding(),
    ) {
        // 上缘分割线
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border))

        if (trigger != null) {
            // Choosing a friend or topic replaces the trigger text at the cursor with "@name " or
            // "#name ". The returned position becomes the cursor, so typing continues after the
            // inserted space.
            SuggestionPopup(trigger, vm.friends, topics,
                { u ->
                    val (t, c) = replaceTrigger(value.text, value.selection.end, "@${u.displayName} ")
                    // A new TextFieldValue is built so the cursor moves to the returned position
                    // instead of staying where it was.
                    value = TextFieldValue(t, TextRange(c))
                },
                { name ->
                    val (t, c) = replaceTrigger(value.text, value.selection.end, "#$name ")
                    value = TextFieldValue(t, TextRange(c))
                },
                Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }

        // 回复状态条 + 取消回复
        vm.replyTo?.let { r ->
            Row(Modifier.fillMaxWidth().background(colors.panelMuted)
                .padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Uses the same fallback name as comment rows when the reply target has no author
                // object.
                val who = r.author?.displayName ?: "用户 ${r.authorId}"
                Text("回复 @$who：${r.content}", Modifier.weight(1f), color = colors.muted, style = type.caption,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Clearing replyTo removes this bar, and the placeholder goes back to the plain
                // comment text.
                Box(Modifier.size(28.dp).tap(scale = 0.9f) { vm.replyTo = null },
                    contentAlignment = Alignment.Center) {
                    KcIcon(KcIcons.close, colors.muted, size = 16.dp)
                }
            }
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(avatarUrl, displayName, seed = userId, size = 32.dp)
            Box(
                Modifier.weight(1f).padding(horizontal = 10.dp).heightIn(min = 40.dp)
                    .clip(RoundedCornerShape(20.dp)).background(colors.panelMuted)
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn under the field only while the text is empty. The
                // moderation hint takes priority over the reply/comment wording.
                if (value.text.isEmpty()) {
                    Text(disabledHint ?: if (vm.replyTo != null) "写下你的回复…" else "写下你的评论…",
                        color = colors.subtle, style = type.body)
                }
                // An edit that would pass COMMENT_MAX_LENGTH is rejected whole: an oversized paste
                // is dropped and the field keeps its previous value, with no truncation.
                BasicTextField(                                        // 最多 500 字
                    value = value,
                    onValueChange = { if (it.text.length <= COMMENT_MAX_LENGTH) value = it },
                    enabled = disabledHint == null,
                    textStyle = type.body.copy(color = colors.text),
                    maxLines = 4,
                    cursorBrush = SolidColor(colors.accent),
                    modifier = Modifier.fillMaxWidth().focusRequester(requester),
                )
            }
            // Sending needs an allowed post, text that is not just whitespace, and no send already
            // in flight. The same flag also drives the button colours and is passed to tap.
            val ready = disabledHint == null && value.text.isNotBlank() && !vm.sending
            Box(
                Modifier.size(40.dp)
                    .tap(ready, scale = 0.90f) { scope.launch { sendComment(vm, field) } }
                    .clip(CircleShape)
                    .background(if (ready) colors.fill else colors.panelMuted),
                contentAlignment = Alignment.Center,
            ) {
                // The icon tint follows `ready`, the same flag as the background, so a disabled
                // button looks muted.
                KcIcon(KcIcons.send, if (ready) colors.onFill else colors.subtle, size = 20.dp)
            }
        }
    }
}

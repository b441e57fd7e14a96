package ink.kuke.chat.feature.jury

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.tasks.CenterText
import ink.kuke.chat.feature.tasks.ConfirmDialog
import ink.kuke.chat.feature.tasks.ErrorBlock
import ink.kuke.chat.feature.tasks.PlainField
import ink.kuke.chat.feature.tasks.PrimaryButton
import ink.kuke.chat.feature.tasks.Tag
import ink.kuke.chat.feature.tasks.Card
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

// The hall post page: loads a hall post and its comments, then draws the post,
// its comments, the comment box and the dialogs for editing, deleting and reporting.

@Composable
fun JuryHallPostPage(ctx: JuryCtx, postId: Long) {
  val c = KcTheme.colors; val t = KcTheme.type; val scope = rememberCoroutineScope(); val view = LocalView.current
  // Post and comments are keyed on postId, so opening another post starts empty. Draft, reply
  // target and notices are not keyed, so they carry over.
  val post = remember(postId) { mutableStateOf<HallPost?>(null) }
  val comments = remember(postId) { mutableStateOf<List<HallComment>>(emptyList()) }
  val error = remember { mutableStateOf<String?>(null) }
  val notice = remember { mutableStateOf<String?>(null) }
  val draft = remember { mutableStateOf("") }
  val replyTo = remember { mutableStateOf<HallComment?>(null) }
  val sending = remember { mutableStateOf(false) }; val reload = remember { mutableIntStateOf(0) }
  val menuOpen = remember { mutableStateOf(false) }
  val editing = remember { mutableStateOf(false) }; val confirmDelete = remember { mutableStateOf(false) }
  val deleteComment = remember { mutableStateOf<HallComment?>(null) }
  // Holds the target type ("post" or "comment"), its id and the text shown in the report dialog.
  val report = remember { mutableStateOf<Triple<String, Long, String>?>(null) }
  // Falls back to 1000 when the config has no hall section or no limit.
  val commentMax = ctx.config.hall?.commentMax ?: 1000
  // Bumping reload re-runs this fetch. Saving, reporting, retrying and sending comments all use it
  // to refresh.
  LaunchedEffect(postId, reload.intValue) {
    // A failed comment fetch keeps the comments already shown, but a failed post fetch sets the
    // error. The error is cleared only when both steps finish.
    try { post.value = ctx.api.hallPost(postId); comments.value = runCatching { ctx.api.hallComments(postId) }.getOrDefault(comments.value); error.value = null } catch (e: Throwable) { error.value = e.userMessage() }
  }
  KcPage(
    "议事厅",
    onBack = { ctx.back() },
    actions = {
      post.value?.let { item -> if (item.canEdit || item.canDelete || (!item.mine && !item.reported)) {
        Box {
          Box(Modifier.size(44.dp).clip(CircleShape).clickable { menuOpen.value = true }, contentAlignment = Alignment.Center) { KcIcon(KcIcons.more, c.text, Modifier, 22.dp, "更多") }
          DropdownMenu(menuOpen.value, { menuOpen.value = false }) {
            if (item.canEdit) DropdownMenuItem({ Text("编辑") }, { menuOpen.value = false; editing.value = true })
            if (item.canDelete) DropdownMenuItem({ Text("删除") }, { menuOpen.value = false; confirmDelete.value = true })
            if (!item.mine && !item.reported) DropdownMenuItem({ Text("举报") }, { menuOpen.value = false; report.value = Triple("post", item.id, item.title) })
          }
        }
      } }
    },
  ) {
    val item = post.value
    // The error block appears only while no post has loaded. If a reload fails, the post already
    // shown stays up.
    if (item == null && error.value != null) ErrorBlock(error.value!!, onRetry = { reload.intValue += 1 }) else if (item == null) CenterText("正在加载…") else Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { if (item.pinned) Tag("置顶", c.warn); Tag(hallKind(item.kind), c.accent); Tag(hallStatus(item.status), c.muted); if (item.reported) Tag("已举报", c.subtle) }
      Text(item.title, color = c.text, style = t.title)
      Row(verticalAlignment = Alignment.CenterVertically) { item.author?.let { Avatar(it.avatarUrl, it.displayName, it.id, 24.dp) }; Text("${item.author?.displayName ?: "管理员"}${item.authorTier?.let { " · ${tierLabel(it)}委员" } ?: ""} · ${dateTimeText(item.createdAt)}", Modifier.padding(start = 8.dp), color = c.muted, style = t.caption) }
      Text(item.content ?: "（内容已折叠，等待管理员处理）", color = if (item.content == null) c.subtle else c.text, style = t.body)
      item.adminNote?.takeIf { it.isNotBlank() }?.let { Text("管理员说明：$it", color = c.warn, style = t.secondary) }
      item.vote?.let { vote -> Card { hallVoteContent(vote, t, c, item, scope, ctx, postId, post, view, notice) } }
      // Only visible comments are counted, but every comment is listed. The empty hint below
      // checks the whole list.
      Text("评论 ${comments.value.count { it.state == "visible" }}", color = c.muted, style = t.group)
      if (comments.value.isEmpty()) Text("还没有评论", color = c.subtle, style = t.secondary)
      val roots = comments.value.filter { it.parentId == null }
      // Replies whose parent is not a top-level comment are shown at the top level.
      val flat = roots + comments.value.filter { it.parentId != null && roots.none { root -> root.id == it.parentId } }
      flat.forEach { root ->
        HallCommentRow(root, false, item.canComment, { replyTo.value = it }, { deleteComment.value = it }, { report.value = Triple("comment", it.id, it.content ?: "") })
        // Replying to a reply answers its parent comment.
        comments.value.filter { it.parentId == root.id }.forEach { reply -> HallCommentRow(reply, true, item.canComment, { replyTo.value = root }, { deleteComment.value = it }, { report.value = Triple("comment", it.id, it.content ?: "") }) }
      }
      if (item.canComment) {
        replyTo.value?.let { reply -> Row(verticalAlignment = Alignment.CenterVertically) { Text("回复 ${reply.author?.displayName ?: "委员"}", Modifier.weight(1f), color = c.accent, style = t.caption); Text("取消", Modifier.clickable { replyTo.value = null }, color = c.muted, style = t.caption) } }
        // Input longer than the limit is cut, not rejected. With the default limit, pasting 1200
        // characters keeps the first 1000.
        PlainField(draft.value, { draft.value = it.take(commentMax) }, if (replyTo.value == null) "写评论…" else "写回复…", Modifier, false, 56.dp)
        // sending is set before the coroutine starts, which disables the button on the same frame.
        // Without this, a quick second tap could submit the draft twice.
        PrimaryButton(if (sending.value) "发送中…" else if (replyTo.value == null) "发表评论" else "回复", { sending.value = true; scope.launch { submitHallComment(ctx, postId, draft, replyTo, view, reload, notice, sending) } }, Modifier.fillMaxWidth(), enabled = draft.value.isNotBlank() && !sending.value)
      } else Text("在任的风纪委员才能评论和表决", color = c.subtle, style = t.caption)
      notice.value?.let { Text(it, color = c.muted, style = t.secondary) }
    }
  }
  // The saved post is shown at once. The reload then refetches the post and its comments.
  if (editing.value) post.value?.let { item -> HallEditorDialog(ctx, item, { editing.value = false }, { saved -> editing.value = false; post.value = saved; reload.intValue += 1 }) }
  // An open proposal gets the wording for withdrawing it rather than deleting it.
  if (confirmDelete.value) post.value?.let { item -> ConfirmDialog(if (item.kind == "proposal" && item.status == "open") "撤回这个提案？" else "删除这个帖子？", "删除后别人就看不到了，评论也会一起消失。", "删除", { deletePost(scope, confirmDelete, ctx, item, view, notice) }, { confirmDelete.value = false }) }
  deleteComment.value?.let { comment -> ConfirmDialog("删除这条评论？", "删除后别人就看不到了。", "删除", { deleteHallComment(scope, deleteComment, ctx, comment, reload, notice) }, { deleteComment.value = null }) }
  // After a report, the reload fetches the post again, so its reported tag and the menu reflect
  // the server's state.
  report.value?.let { r -> HallReportDialog(ctx, r.first, r.second, r.third, { report.value = null }, { message -> report.value = null; notice.value = message; reload.intValue += 1 }) }
}

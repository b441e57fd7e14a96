/*
 * Shows group announcements inside a conversation in two ways: a host that queues pending
 * announcements and pops them up one at a time as a bottom sheet, and a card drawn in the message
 * list. The host fetches pending popups from GroupAnnouncementApi and drops any already handled,
 * written by the current user, or known deleted. It refetches when AnnouncementHub sends a hint
 * for this conversation, and removes entries when the hub reports a change. Closing the popup
 * reports it as seen, while confirming calls the API and moves on only if that call succeeds. The
 * card works out its deleted state from its own flag and from the hub's live deleted set.
 */
package ink.kuke.chat.feature.groupannouncement

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.feature.chat.KcSheet
import ink.kuke.chat.feature.feed.ImageViewer
import ink.kuke.chat.feature.groupplus.PlusButton
import ink.kuke.chat.feature.groupplus.plusInk
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.GroupAnnouncementRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 群公告客户端表面：新公告弹窗（一次一个）与会话内公告卡片。
 *
 * 弹窗（底部 sheet，640dp）：「群公告」头 + 「已更新」徽（editedAt 非空）+ 需确认徽（requireConfirm）、作者头像/名/时间、
 * 公告正文（≤380dp 后可滚）、图片网格（点开看大图）、底部 [我知道了]（或 requireConfirm 时 [确认收到]）
 * 与可选的 [修改群昵称]（guideNickname 时展示）；关闭时上报已看过（seen）。
 */

/**
 * 会话内公告弹窗宿主；[enabled] 为 false 时不挂载。当前弹窗为队列首项（关闭/确认后出队，下一个随后弹出）。
 * 已处理的公告按 id 去重。
 */
@Composable
fun AnnouncementPopupHost(graph: AppGraph, conversationId: Long, enabled: Boolean) {
    // Returning before any remember call means the queue and handled set do not exist while
    // disabled, so they start empty each time the host is enabled again.
    if (!enabled) return
    val api = remember(graph) { GroupAnnouncementApi(graph) }
    val scope = rememberCoroutineScope()
    val auth by graph.session.session.collectAsStateWithLifecycle()
    // Null when there is no signed-in user; the author filter below then keeps every announcement.
    val meId = auth?.user?.id

    // 待弹出的公告队列（头部优先）；关闭/确认后出队。
    val queue = remember(conversationId) { mutableStateListOf<GroupAnnouncement>() }
    // 已关闭/已确认的公告 id，刷新时不再入队。
    val handled = remember(conversationId) { LinkedHashSet<Long>() }

    // 刷新计数：每次递增都会重启拉取 popups 的 LaunchedEffect。
    val popupRefresh = remember(conversationId) { mutableIntStateOf(0) }
    // 确认失败计数：递增后重建弹窗，使其可再次确认或关闭。
    val confirmFailures = remember(conversationId) { mutableIntStateOf(0) }
    // Unlike the queue, these two are not keyed on conversationId, so an open nickname sheet or
    // image viewer survives a switch to another conversation.
    var showNickname by remember { mutableStateOf(false) }
    // The list of image URLs plus the index of the tapped image, or null when the viewer is
    // closed.
    var viewer by remember { mutableStateOf<Pair<List<String>, Int>?>(null) }
    // 拉取待弹公告，过滤掉已处理、自己发布的和已删除的；由提示触发的刷新先等待 500ms。
    LaunchedEffect(conversationId, popupRefresh.intValue) {
        // The first run (count 0) fetches at once. Later runs wait first, and because each hint
        // restarts this effect, a burst of hints causes a single fetch: three hints within 300ms
        // cancel the first two waits and fetch once.
        if (popupRefresh.intValue > 0) delay(500)
        // If the request fails or returns null, the current queue stays as it was.
        val list = runCatching { api.popups(conversationId) }.getOrNull() ?: return@LaunchedEffect
        // The queue is rebuilt from the server's list rather than merged, so its order, including
        // which item is at the head, follows the latest response.
        queue.clear()
        list.filter { it.id !in handled && (meId == null || it.authorId != meId) && !AnnouncementHub.isDeleted(it.id) }
            .forEach { queue.add(it) }
    }
    LaunchedEffect(conversationId) {
        // Collection lasts as long as this conversation is shown; hints for other conversations
        // are ignored.
        AnnouncementHub.popupHints.collect { hintConversationId ->
            if (hintConversationId == conversationId) popupRefresh.intValue++
        }
    }

    // 订阅公告变更，更新本会话的弹窗队列。
    LaunchedEffect(conversationId) {
        // Only removes the entry from the queue and does not mark it handled, so a later fetch can
        // queue it again unless the hub lists it as deleted.
        AnnouncementHub.changes.collect { (changedConversationId, announcementId) ->
            if (changedConversationId == conversationId) queue.removeAll { it.id == announcementId }
        }
    }

    // Only the head of the queue is shown; the next one appears once this one leaves the queue.
    val current = queue.firstOrNull()
    if (current != null) {
        // Keyed by id and the failed-confirm count, so popup-local state such as busy and the
        // scroll position starts fresh for each announcement and after a failed confirmation.
        key(current.id, confirmFailures.intValue) {
            AnnouncementPopup(
                announcement = current,
                onClose = {
                    handled.add(current.id); queue.removeAll { it.id == current.id }
                    scope.launch { runCatching { api.seen(conversationId, current.id) } } // 上报已看过
                },
                onConfirm = {
                    scope.launch {
                        // Success removes the item the same way closing does, but sends no seen
                        // report. Failure raises the counter, which changes the key and rebuilds
                        // the popup with busy reset.
                        runCatching { api.confirm(conversationId, current.id) }
                            .onSuccess { handled.add(current.id); queue.removeAll { it.id == current.id } }
                            .onFailure { confirmFailures.intValue++ }
                    }
                },
                onNickname = { showNickname = true },
                onOpenImage = { i -> viewer = current.images.map { it.url } to i },
            )
        }
    }
    // The nickname sheet opens over the popup and does not close it.
    if (showNickname) NicknameSheet(graph, conversationId, { showNickname = false })
    viewer?.let { (urls, i) -> ImageViewer(urls, i) { viewer = null } }
}

// ——— 新公告弹窗：「群公告」头，已更新/需确认徽，正文（≤380dp 可滚），图片网格，我知道了/确认收到，guideNickname 时的修改群昵称。———
@Composable
private fun AnnouncementPopup(
    announcement: GroupAnnouncement,
    onClose: () -> Unit,
    onConfirm: () -> Unit,
    onNickname: () -> Unit,
    onOpenImage: (Int) -> Unit,
) {
    val ink = plusInk()
    var busy by remember { mutableStateOf(false) } // 确认提交中：按钮禁用，且不允许关闭。
    // Swipe or outside-tap dismissal takes the same close path as the button, except while a
    // confirmation is in flight.
    KcSheet(onDismiss = { if (!busy) onClose() }, maxHeight = 640.dp) {
        Column(Modifier.padding(horizontal = 22.dp).padding(top = 8.dp, bottom = 16.dp)) {
            // 头：图标＋「群公告」＋「已更新」徽＋需确认徽。
            Row(verticalAlignment = Alignment.CenterVertically) {
                KcIcon(KcIcons.announcement, ink.ink, size = 16.dp)
                Text("群公告", fontSize = 13.5.sp, fontWeight = FontWeight.W600, color = ink.ink, modifier = Modifier.padding(start = 6.dp))
                // A non-null edit time is the only signal for the "updated" tag; its value is not
                // shown.
                if (announcement.editedAt != null) {
                    AnnTag("已更新", Modifier.padding(start = 8.dp), selected = true)
                }
                Box(Modifier.weight(1f))
                if (announcement.requireConfirm) AnnTag("需确认")
            }
            // 作者＋时间。
            Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // When there is no author id, the avatar seed falls back to 0.
                Avatar(url = announcement.author?.avatarUrl, name = announcement.authorName, seed = announcement.authorId ?: 0L, size = 32.dp)
                Column(Modifier.padding(start = 10.dp)) {
                    Text(announcement.authorName, fontSize = 14.5.sp, fontWeight = FontWeight.W600, color = ink.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(announcementTime(announcement.createdAt), fontSize = 12.sp, color = ink.sub)
                }
            }
            // 正文——过长则可滚（380dp 上限）。
            Column(
                Modifier
                    .padding(top = 14.dp)
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(announcement.content, fontSize = 15.5.sp, color = ink.ink, lineHeight = 24.sp)
                if (announcement.images.isNotEmpty()) {
                    AnnouncementImageGrid(announcement.images, Modifier.padding(top = 14.dp), onOpenImage)
                }
            }
            // 操作——guideNickname 时加 修改群昵称；requireConfirm 时 确认收到 替代 我知道了。
            Row(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Showing the nickname button does not hide the close or confirm button; both
                // share the row width.
                if (announcement.guideNickname) {
                    PlusButton("修改群昵称", onNickname, modifier = Modifier.weight(1f), primary = false)
                }
                if (announcement.requireConfirm) {
                    // Busy stays true until the host removes this popup on success or rebuilds it
                    // through the failure key.
                    PlusButton(if (busy) "提交中…" else "确认收到", { busy = true; onConfirm() }, modifier = Modifier.weight(1f), enabled = !busy)
                } else {
                    // In this case there is no confirm call; the button works exactly like
                    // dismissing the sheet.
                    PlusButton("我知道了", onClose, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

// ——— 会话内公告卡片：有边框卡，群公告头，摘要（≤4 行＋省略），可选缩略图，发布/更新 作者行，查看→ 公告屏；已删除 → 淡化「该公告已删除」；徽：requireConfirm→需确认，updated→公告已更新。———
/** 会话消息列表中的公告卡。删除状态同时参考卡片自身与 [AnnouncementHub] 的已删除集合；
 *  未删除时点击打开群公告屏 [GroupAnnouncementRoute]。 */
@Composable
fun AnnouncementCard(message: Message, card: AnnouncementCardMeta, modifier: Modifier = Modifier) {
    val c = KcTheme.colors
    val nav = LocalAppNav.current
    // 卡片自身的 deleted 标记与实时的已删除集合取并集。
    val deletedSnapshot by AnnouncementHub.deletedIds.collectAsState()
    // Either source is enough: a card not flagged deleted still shows as deleted once its id
    // appears in the hub's set.
    val deleted = card.deleted || card.announcementId in deletedSnapshot
    Box(modifier.fillMaxWidth().padding(vertical = 2.dp), Alignment.Center) {
        Column(
            Modifier
                .fillMaxWidth(0.86f)
                .widthIn(max = 320.dp) // 有边框卡，宽度上限 320dp。
                .clip(RoundedCornerShape(14.dp))
                .background(c.panel)
                .border(1.dp, c.border, RoundedCornerShape(14.dp))
                .clickable(enabled = !deleted) { nav.go(GroupAnnouncementRoute(message.conversationId, card.announcementId)) }
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            // 头：群公告图标＋「群公告」＋已更新徽＋需确认（只在未删时）。
            Row(verticalAlignment = Alignment.CenterVertically) {
                KcIcon(KcIcons.announcement, if (deleted) c.subtle else c.text, size = 15.dp)
                Text(
                    "群公告",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.W600,
                    color = if (deleted) c.subtle else c.text,
                    modifier = Modifier.padding(start = 6.dp),
                )
                // Only the exact action string "updated" counts; any other value is treated as a
                // new post.
                if (card.action == "updated" && !deleted) {
                    AnnTag("公告已更新", Modifier.padding(start = 8.dp), selected = true)
                }
                Box(Modifier.weight(1f))
                if (card.requireConfirm && !deleted) Text("需确认", fontSize = 11.5.sp, color = c.muted)
            }
            if (deleted) {
                // 已删除：淡化提示，不可点击。
                Text("该公告已删除", fontSize = 13.5.sp, color = c.subtle, modifier = Modifier.padding(top = 8.dp))
            } else {
                // 摘要行：摘要为空时退回消息正文（≤4 行＋省略）＋可选缩略图。
                Row(Modifier.padding(top = 9.dp), verticalAlignment = Alignment.Top) {
                    // A blank summary, including one that is only whitespace, falls back to the
                    // message text.
                    Text(
                        text = card.summary.ifBlank { message.content },
                        fontSize = 14.5.sp,
                        color = c.text,
                        lineHeight = 21.sp,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // The thumbnail URL is preferred and the full image URL is used only when
                    // there is no thumbnail; with neither, no image is drawn and the summary takes
                    // the full width.
                    val thumb = card.imageThumbnailUrl ?: card.imageUrl
                    if (thumb != null) {
                        AnnouncementThumb(thumb, count = card.imageCount, size = 56.dp, modifier = Modifier.padding(start = 10.dp))
                    }
                }
                // 页脚：发布/更新 作者 ＋ 查看 →。
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "${card.authorName} " + if (card.action == "updated") "更新了公告" else "发布",
                        fontSize = 12.sp,
                        color = c.subtle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Text("查看", fontSize = 12.sp, color = c.muted)
                    KcIcon(KcIcons.chevron, c.subtle, size = 14.dp) // 查看 箭头
                }
            }
        }
    }
}

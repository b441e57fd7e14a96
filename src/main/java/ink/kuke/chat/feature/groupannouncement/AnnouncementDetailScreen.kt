/*
 * Shows a single group announcement and keeps it in step with the shared AnnouncementHub. The page
 * first shows the hub's cached copy, then loads fresh data, reports the announcement as seen, and
 * listens for hub change events. Three effects write into the same state: announcement, notFound
 * and error. Rendering picks deleted, error, loading or content from that state. The bottom bar,
 * image viewer, nickname sheet and delete dialog are driven by plain state flags. Confirming
 * receipt and deleting are handed to helper functions, which receive callbacks or navigation so
 * they can update the page.
 */
package ink.kuke.chat.feature.groupannouncement

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.KcConfirm
import ink.kuke.chat.feature.chat.StateText
import ink.kuke.chat.feature.feed.ImageViewer
import ink.kuke.chat.feature.groupplus.PlusButton
import ink.kuke.chat.feature.groupplus.plusInk
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.GroupAnnouncementConfirmsRoute
import ink.kuke.chat.ui.shell.GroupAnnouncementEditRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

/** 公告详情页：展示公告内容，支持确认收到、修改群昵称，管理员可编辑、删除并查看确认情况。 */
@Composable
fun AnnouncementDetailScreen(graph: AppGraph, conversationId: Long, announcementId: Long) {
    val nav = LocalAppNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val ink = plusInk()
    // The API wrapper is remembered per graph, so recompositions reuse one instance instead of
    // building a new one each frame.
    val api = remember(graph) { GroupAnnouncementApi(graph) }

    val conversations by graph.conversations.items.collectAsStateWithLifecycle()
    val conv = conversations.firstOrNull { it.id == conversationId }
    // The conversation comes from the live list, so the management rights follow role changes
    // without reloading this screen; if the conversation is missing, the role passed in is null.
    val canManage = isGroupManager(conv?.myRole)

    // The state is seeded from the hub cache and keyed on announcementId, so a previously seen
    // announcement renders at once and the state resets if the id changes.
    var announcement by remember(announcementId) { mutableStateOf(AnnouncementHub.cached(announcementId)) }
    var notFound by remember(announcementId) { mutableStateOf(AnnouncementHub.isDeleted(announcementId)) }
    var error by remember { mutableStateOf<String?>(null) }
    // This is a retry counter; bumping it restarts the load effect below, because it is one of
    // that effect's keys.
    var attempt by remember { mutableIntStateOf(0) }
    var previewIdx by remember { mutableStateOf<Int?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var nicknameOpen by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // Each run clears the old error first, so a retry shows the loading text rather than the stale
    // message.
    LaunchedEffect(announcementId, attempt) {
        error = null
        val r = runCatching { api.get(conversationId, announcementId) }
        r.onSuccess { announcement = it }
        r.onFailure {
            // A 404 counts as deletion: it is recorded in the hub so other views of this
            // announcement can learn of it. Other failures surface only when nothing is loaded
            // yet; with a cached copy, the page silently keeps showing it.
            if (it is ApiException && it.status == 404) {
                notFound = true
                AnnouncementHub.deleted(conversationId, announcementId)
            } else if (announcement == null) {
                error = userMessage(it)
            }
        }
    }

    // 进入详情即上报已读；已删除的公告不再上报。
    LaunchedEffect(announcementId) {
        // The hub's deletion record is checked only once, when this effect starts.
        if (AnnouncementHub.isDeleted(announcementId)) return@LaunchedEffect
        val r = runCatching { api.seen(conversationId, announcementId) }
        // The local copy is only marked seen when one already exists; if the fetch has not filled
        // it yet, the value stays null.
        if (r.isSuccess) announcement = announcement?.copy(mySeen = true)
    }

    // 本条公告在别处被修改或删除时同步到本页。
    LaunchedEffect(announcementId) {
        // Events carry a conversation and announcement id pair, and events for other announcements
        // are ignored. If the cache holds no copy after a non-delete change, the current value is
        // kept.
        AnnouncementHub.changes.collect { (changedConversationId, changedAnnouncementId) ->
            if (changedConversationId != conversationId || changedAnnouncementId != announcementId) return@collect
            if (AnnouncementHub.isDeleted(announcementId)) {
                notFound = true
            } else {
                AnnouncementHub.cached(announcementId)?.let { announcement = it }
            }
        }
    }

    // This is a local snapshot because a delegated var cannot be smart-cast; the lambdas below
    // rely on `a` being non-null.
    val a = announcement

    KcPage(
        title = "群公告",
        onBack = nav::back,
        subtitle = conv?.name(),
        actions = {
            if (canManage && a != null && !notFound) {
                TopIcon(KcIcons.squarePen, "编辑") { nav.go(GroupAnnouncementEditRoute(conversationId, announcementId)) }
                TopIcon(KcIcons.trash, "删除") { confirmDelete = true }
            }
        },
    ) {
        Box(Modifier.fillMaxSize().background(KcTheme.colors.panel)) {
            // The branch order matters: notFound wins even over a loaded copy, so a deleted
            // announcement hides its cached body. An error only replaces the page when nothing is
            // loaded.
            when {
                notFound -> StateText("该公告已删除")
                // The `!!` is needed because `error` is delegated and cannot be smart-cast, even
                // though the condition checked it.
                a == null && error != null -> StateText(error!!, danger = true, onRetry = { attempt++ })
                a == null -> StateText("加载中…")
                else -> Column(Modifier.fillMaxSize()) {
                    // The weight keeps this scrolling area from pushing the action bar off screen,
                    // so the bar stays pinned at the bottom.
                    Column(
                        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                            .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 28.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A missing author id falls back to 0 for the avatar.
                            Avatar(a.author?.avatarUrl, a.authorName, a.authorId ?: 0L, size = 40.dp)
                            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                Text(a.authorName, color = ink.ink, fontSize = 15.5.sp, fontWeight = FontWeight.W600, maxLines = 1)
                                // The " · 已编辑" suffix is appended only when editedAt is set.
                                Text(
                                    announcementTime(a.createdAt) + if (a.editedAt != null) " · 已编辑" else "",
                                    color = ink.sub, fontSize = 12.5.sp, modifier = Modifier.padding(top = 2.dp),
                                )
                            }
                        }

                        if (a.pinned || a.requireConfirm) {
                            Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                if (a.pinned) AnnTag("置顶", selected = true)
                                if (a.requireConfirm) {
                                    if (a.myConfirmed) AnnTag("已确认", subtle = true)
                                    else AnnTag("需确认")
                                }
                            }
                        }

                        SelectionContainer(Modifier.padding(top = 16.dp)) {
                            AnnouncementBodyText(a, ink)
                        }
                        if (a.images.isNotEmpty()) {
                            // A tapped image stores its index, which opens the full-screen viewer
                            // further down.
                            AnnouncementImageGrid(a.images, Modifier.padding(top = 18.dp)) { previewIdx = it }
                        }
                        if (canManage) {
                            ManagerPanel(a) { nav.go(GroupAnnouncementConfirmsRoute(conversationId, announcementId)) }
                        }
                    }

                    // The divider and action bar appear if either the confirm flow or the nickname
                    // guide is on.
                    if (a.requireConfirm || a.guideNickname) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(ink.line))
                        Row(
                            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The nickname button is primary unless a confirmation is still
                            // pending. For example, requireConfirm=true with myConfirmed=false
                            // gives false, so "确认收到" stands out instead.
                            if (a.guideNickname) PlusButton(
                                "修改群昵称", { nicknameOpen = true },
                                modifier = Modifier.weight(1f),
                                // 待确认时以「确认收到」为主按钮
                                primary = !a.requireConfirm || a.myConfirmed,
                            )
                            if (a.requireConfirm) {
                                // Once confirmed, a disabled no-op button is shown as a status
                                // marker.
                                if (a.myConfirmed) PlusButton(
                                    "已确认收到", {},
                                    modifier = Modifier.weight(1f), enabled = false, primary = false,
                                )
                                else PlusButton(
                                    if (busy) "提交中…" else "确认收到",
                                    {
                                        // busy is set before launching, so the button is disabled
                                        // at once and repeated taps cannot start a second
                                        // submission.
                                        busy = true
                                        // The helper receives the snapshot `a` plus setters for
                                        // the announcement, the retry counter and busy, so it can
                                        // update the page itself.
                                        scope.launch { confirmAnnouncementReceipt(api, conversationId, announcementId, ctx, a, { announcement = it }, { attempt++ }, { busy = it }) }
                                    },
                                    modifier = Modifier.weight(1f), enabled = !busy,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    val viewing = previewIdx
    val current = announcement
    // The viewer needs both a selected index and a loaded announcement; it maps the images to
    // their URLs.
    if (viewing != null && current != null) {
        ImageViewer(current.images.map { it.url }, viewing) { previewIdx = null }
    }
    // The sheet closes itself through the callback that resets nicknameOpen.
    if (nicknameOpen) NicknameSheet(graph, conversationId, { nicknameOpen = false })
    // On confirm, the dialog flag is cleared before the delete runs. Navigation is passed along so
    // the helper can act on the page's route.
    if (confirmDelete) KcConfirm(
        "删除公告",
        "删除后所有成员都看不到这条公告，聊天里的公告卡片会显示「该公告已删除」。",
        "删除",
        danger = true,
        onConfirm = { confirmDelete = false; scope.launch { deleteAnnouncement(api, conversationId, announcementId, graph, ctx, nav) } },
        onDismiss = { confirmDelete = false },
    )
}

/** 管理员面板：列出公告的展示设置，并提供确认情况入口。 */
@Composable
private fun ManagerPanel(a: GroupAnnouncement, onConfirmStatus: () -> Unit) {
    val ink = plusInk()
    // These are labels for the display options that are switched on; if none are on, the list is
    // empty and the summary line is skipped.
    val recorded = buildList {
        if (a.popup) add("弹窗展示")
        if (a.sendToNewMembers) add("发送给新成员")
        if (a.guideNickname) add("引导修改群昵称")
    }
    Column(Modifier.padding(top = 26.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (recorded.isNotEmpty()) {
            Text(recorded.joinToString(" · "), color = ink.faint, fontSize = 12.5.sp)
        }
        if (a.requireConfirm) {
            // One interaction source feeds both the press scale and the click; with indication
            // null, the scale is the only press feedback.
            val src = rememberInteraction()
            Row(
                Modifier.fillMaxWidth().pressScale(src, 0.98f).clip(RoundedCornerShape(14.dp)).background(ink.wash)
                    .clickable(interactionSource = src, indication = null, onClick = onConfirmStatus)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("确认情况", color = ink.ink, fontSize = 15.sp, fontWeight = FontWeight.W500)
                    // The pending count is clamped at zero. For example, memberCount 10 with
                    // confirmedCount 12 gives -2, which shows as 0.
                    val pending = (a.memberCount - a.confirmedCount).coerceAtLeast(0)
                    Text(
                        "已确认 ${a.confirmedCount} 人 · 未确认 $pending 人",
                        color = ink.sub, fontSize = 12.5.sp, modifier = Modifier.padding(top = 2.dp),
                    )
                }
                KcIcon(KcIcons.chevron, ink.faint, size = 18.dp)
            }
        }
    }
}

/**
 * This is a 44dp circular tap target that shrinks to 0.9 while pressed and has no ripple; the
 * label becomes the icon's content description for accessibility.
 */
@Composable
fun TopIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    val src = rememberInteraction()
    Box(
        Modifier.size(44.dp).pressScale(src, 0.9f).clip(CircleShape)
            .clickable(interactionSource = src, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { KcIcon(icon, KcTheme.colors.text, size = 21.dp, contentDescription = label) }
}

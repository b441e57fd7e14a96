/*
 * Shows a group's announcement list and loads it through GroupAnnouncementApi, keeping the last
 * fetched list for each conversation in a process-wide map so that re-entering the page first
 * shows that list. Two effects work together: one fetches whenever the conversation or loadAttempt
 * changes, and the other watches AnnouncementHub for changes to this conversation and bumps
 * loadAttempt, which restarts the fetch. The retry button bumps loadAttempt the same way. The page
 * then picks an error, loading, empty or list state. The manager flag, taken from the
 * conversation's myRole, gates the publish actions and the confirmation counts drawn by
 * AnnouncementRow.
 */
package ink.kuke.chat.feature.groupannouncement

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.StateText
import ink.kuke.chat.feature.groupplus.PlusButton
import ink.kuke.chat.feature.groupplus.plusInk
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.GroupAnnouncementEditRoute
import ink.kuke.chat.ui.shell.GroupAnnouncementRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import java.util.concurrent.ConcurrentHashMap

// 每个会话上次拉到的公告列表，重新进入页面时先显示它
private val lastLists = ConcurrentHashMap<Long, List<GroupAnnouncement>>()

/**
 * 群公告列表。上次拉到的列表按会话缓存在 [lastLists]，重新进入时先显示旧列表，
 * 新列表到了原地替换；只有没有列表且拉取失败时才显示错误。
 */
@Composable
fun AnnouncementListScreen(graph: AppGraph, conversationId: Long) {
    val nav = LocalAppNav.current
    val p = plusInk()
    // Keyed on graph so recomposition reuses one API object instead of building a new one on every
    // frame.
    val api = remember(graph) { GroupAnnouncementApi(graph) }
    val conversations by graph.conversations.items.collectAsStateWithLifecycle()
    // Null while the conversation isn't in the collected list yet, and then both the subtitle and
    // the role lookup get null.
    val convo = conversations.firstOrNull { it.id == conversationId }
    val isManager = isGroupManager(convo?.myRole)

    // 列表（null = 尚未拉到，显示加载中，区别于空列表）
    var announcements by remember(conversationId) { mutableStateOf(lastLists[conversationId]) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var loadAttempt by remember { mutableIntStateOf(0) }

    // A change to either key cancels the running fetch and starts a new one. Clearing loadError
    // first means a retry with no list drops back to the loading text until the new result
    // arrives.
    LaunchedEffect(conversationId, loadAttempt) {
        loadError = null
        // A failure is only shown when there is no list at all. With a cached or earlier list, the
        // old rows simply stay on screen.
        runCatching { api.list(conversationId) }
            .onSuccess {
                announcements = it
                // Writing the cache here is what lets the next visit to this conversation start
                // from this list instead of the loading state.
                lastLists[conversationId] = it
            }
            .onFailure { if (announcements == null) loadError = it.userMessage() }
    }
    // 本会话的公告有变动时重新拉取
    LaunchedEffect(conversationId) {
        // Runs as long as this screen stays composed for the same conversation. Events for other
        // conversations are ignored, and each matching event adds one to loadAttempt to restart
        // the fetch effect.
        AnnouncementHub.changes.collect { (id, _) -> if (id == conversationId) loadAttempt++ }
    }

    KcPage(
        "群公告",
        onBack = nav::back,
        subtitle = convo?.name(),
        actions = {
            if (isManager) {
                PlusButton("发布", { nav.go(GroupAnnouncementEditRoute(conversationId)) }, Modifier.padding(end = 10.dp), height = 34.dp)
            }
        },
    ) {
        Box(Modifier.fillMaxSize().background(KcTheme.colors.panel), contentAlignment = Alignment.TopStart) {
            // Local copies are needed because delegated state properties can't be smart-cast, and
            // the when below relies on list being non-null after the null branches.
            val list = announcements
            val error = loadError
            // Branch order matters: the error test must come before the plain null test, or a
            // failed first load would show "加载中…" forever.
            when {
                list == null && error != null ->
                    StateText(text = error, danger = true, onRetry = { loadAttempt++ })
                list == null -> StateText(text = "加载中…")
                list.isEmpty() ->
                    EmptyAnnouncements(isManager, onPublish = { nav.go(GroupAnnouncementEditRoute(conversationId)) })
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 6.dp, bottom = 24.dp),
                ) {
                    // Keying by id keeps each row's identity when a refreshed list replaces the
                    // old one in place.
                    itemsIndexed(list, key = { _, a -> a.id }) { index, a ->
                        AnnouncementRow(a, isManager, onClick = { nav.go(GroupAnnouncementRoute(conversationId, a.id)) })
                        // Dividers go only between rows. With 3 items, indices 0 and 1 get one and
                        // index 2 doesn't.
                        if (index < list.lastIndex) AnnDivider()
                    }
                    // The trailing spacer takes the navigation bar inset, so the last row can
                    // scroll clear of the system bar.
                    item { Spacer(Modifier.navigationBarsPadding()) }
                }
            }
        }
    }
}

/**
 * 空态。文案按身份区分：能发布的人看到公告用途的说明和发布按钮，
 * 普通成员只看到群公告会显示在这里的说明。
 */
@Composable
private fun EmptyAnnouncements(canPublish: Boolean, onPublish: () -> Unit) {
    val p = plusInk()
    Column(
        Modifier.fillMaxSize().padding(horizontal = 40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(56.dp).clip(CircleShape).background(p.wash),
            contentAlignment = Alignment.Center,
        ) { KcIcon(KcIcons.announcement, tint = p.sub, size = 24.dp) }
        Text("还没有群公告", Modifier.padding(top = 16.dp), color = p.ink, fontSize = 16.sp, fontWeight = FontWeight.W600)
        Text(
            if (canPublish) "发布的公告会出现在群聊里，也可以设为弹窗、要求成员确认收到" else "群主或管理员发布的公告会显示在这里",
            Modifier.padding(top = 6.dp),
            color = p.sub,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            textAlign = TextAlign.Center,
        )
        // Only people who can publish get the button. Members see the explanatory text alone.
        if (canPublish) PlusButton("发布公告", onPublish, Modifier.padding(top = 22.dp))
    }
}

/**
 * 公告列表行。
 * - 头部：发布人头像 + 名字 + 时间，右端是未读圆点与置顶标签。
 * - 正文最多 3 行，右侧是首图缩略图。
 * - 需要确认或已编辑时才显示底部标签行，确认进度只给管理员看。
 */
@Composable
internal fun AnnouncementRow(announcement: GroupAnnouncement, isManager: Boolean, onClick: () -> Unit) {
    val p = plusInk()
    // Any non-null editedAt counts as edited and adds the "已编辑" label at the bottom.
    val edited = announcement.editedAt != null
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A missing authorId is passed as 0.
            Avatar(announcement.author?.avatarUrl, announcement.authorName, announcement.authorId ?: 0, 24.dp)
            // A weight without fill lets a long name shrink to an ellipsis while still leaving
            // room for the time text after it.
            Text(
                announcement.authorName,
                Modifier.padding(start = 8.dp).weight(1f, fill = false),
                color = p.ink,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.W500,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                " · " + announcementTime(announcement.createdAt),
                color = p.sub,
                fontSize = 12.5.sp,
                maxLines = 1,
            )
            // 吸收中间空间，把未读点 / 置顶标签顶到右端
            Box(Modifier.weight(1f))
            // The dot is drawn whenever mySeen is false, independent of the pinned tag next to it.
            if (!announcement.mySeen) {
                // 未读圆点
                Box(Modifier.padding(start = 8.dp).size(7.dp).clip(CircleShape).background(KcTheme.colors.unread))
            }
            if (announcement.pinned) AnnTag("置顶", Modifier.padding(start = 8.dp), selected = true)
        }
        // 正文 + 首图缩略图
        Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
            Text(
                announcement.content,
                Modifier.weight(1f),
                color = p.ink,
                fontSize = 15.sp,
                lineHeight = 22.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // A thumbnail appears only when there is at least one image. The total image count
            // goes along with the first image's preview.
            announcement.images.firstOrNull()?.let {
                AnnouncementThumb(it.preview, announcement.images.size, 64.dp, Modifier.padding(start = 12.dp))
            }
        }
        // The bottom row is skipped entirely when neither label applies, so no empty 10dp gap is
        // left.
        if (announcement.requireConfirm || edited) {
            Row(
                Modifier.padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (announcement.requireConfirm) {
                    // The tag reflects the current user's own confirmation, which every member
                    // sees.
                    if (announcement.myConfirmed) AnnTag("已确认", subtle = true) else AnnTag("需确认")
                    // 确认进度只给管理员看
                    if (isManager) {
                        // Reads, for example, "12/40 人已确认" when confirmedCount is 12 and
                        // memberCount is 40.
                        Text(
                            "${announcement.confirmedCount}/${announcement.memberCount} 人已确认",
                            color = p.sub,
                            fontSize = 12.sp,
                        )
                    }
                }
                if (edited) Text("已编辑", color = p.faint, fontSize = 12.sp)
            }
        }
    }
}

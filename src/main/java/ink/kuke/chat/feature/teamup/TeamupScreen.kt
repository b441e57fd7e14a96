package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.feed.ErrorBox
import ink.kuke.chat.feature.feed.LoadingBox
import ink.kuke.chat.feature.feed.compactCount
import ink.kuke.chat.feature.feed.postTime
import ink.kuke.chat.feature.feed.tap
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.components.RemoteImage
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.TeamupProfileRoute
import ink.kuke.chat.ui.theme.KcTheme
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * 组队广场：赛季横幅与倒计时、按专长筛选、「此刻值得认识的人」推荐、全部名片（热度 / 最新），
 * 底部是我的名片（发布、编辑、关闭或重开招募、删除）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeamupScreen(graph: AppGraph) {
    val colors = KcTheme.colors
    val nav = LocalAppNav.current
    val vm: TeamupViewModel = viewModel(key = "teamup", factory = viewModelFactory { initializer { TeamupViewModel(graph) } })
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var editing by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    LaunchedEffect(vm.notice) { if (vm.notice != null) { delay(2600); vm.notice = null } }
    // Pages in once the last visible row is within three of the end.
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(TeamupLoadMoreCollector(listState, vm))
    }

    KcPage("组队广场", onBack = { nav.back() }) {
        Box(Modifier.fillMaxSize()) {
            when {
                vm.loading && vm.profiles.isEmpty() -> LoadingBox()
                vm.error != null && vm.profiles.isEmpty() -> ErrorBox(vm.error.orEmpty(), { vm.loadAll() })
                else -> PullToRefreshBox(
                    isRefreshing = vm.refreshing,
                    onRefresh = { vm.loadAll(pull = true) },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    TeamupPullToRefreshContent(listState, vm, scope, colors, nav)(this)
                }
            }
            // My card sits over the list's bottom padding.
            if (vm.mineLoaded) {
                MyCardBar(
                    vm,
                    onOpen = { id -> nav.go(TeamupProfileRoute(id)) },
                    onEdit = { editing = true },
                    onDelete = { confirmDelete = true },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
            vm.notice?.let { n ->
                Text(
                    n,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp)
                        .clip(RoundedCornerShape(22.dp)).background(colors.text.copy(alpha = 0.88f))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = colors.panel, style = KcTheme.type.secondary,
                )
            }
        }
    }

    if (editing) {
        Dialog(
            onDismissRequest = { editing = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            TeamupEditorScreen(graph, vm.mine, onClose = { editing = false }) { saved ->
                editing = false
                vm.onSaved(saved)
            }
        }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; vm.deleteMine() }) { Text("删除", color = colors.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
            title = { Text("删除我的组队名片？") },
            text = { Text("名片和它的留言都会删除，无法恢复。") },
        )
    }
}

/** Bottom bar for my own card: publish when I have none, otherwise its state and actions. */
@Composable
private fun MyCardBar(
    vm: TeamupViewModel,
    onOpen: (Long) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val mine = vm.mine
    Row(
        modifier.fillMaxWidth().background(colors.panel).navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (mine == null) {
            Text("还没有名片，发一张让队友找到你", Modifier.weight(1f), color = colors.muted, style = type.secondary)
            BarAction("发布名片", primary = true, enabled = true, onClick = onEdit)
            return@Row
        }
        val state = when {
            mine.moderationStatus == "pending" -> "审核中"
            mine.moderationStatus == "rejected" -> "未通过审核"
            mine.recruiting -> "招募中"
            else -> "已停止招募"
        }
        Column(Modifier.weight(1f).tap(scale = 0.98f) { onOpen(mine.id) }) {
            Text("我的名片 · $state", color = colors.text, style = type.rowTitle, maxLines = 1)
            Text(mine.headline, color = colors.muted, style = type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        BarAction("编辑", primary = false, enabled = !vm.acting, onClick = onEdit)
        if (mine.recruiting) BarAction("停止招募", primary = false, enabled = !vm.acting) { vm.closeMine() }
        else BarAction("重新招募", primary = false, enabled = !vm.acting) { vm.reopenMine() }
        BarAction("删除", primary = false, enabled = !vm.acting, onClick = onDelete)
    }
}

@Composable
private fun BarAction(label: String, primary: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val colors = KcTheme.colors
    Text(
        label,
        Modifier.padding(start = 6.dp).tap(enabled, scale = 0.94f, onClick = onClick)
            .clip(RoundedCornerShape(14.dp))
            .background(if (primary) colors.fill else colors.panelMuted)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (primary) colors.onFill else if (enabled) colors.text else colors.subtle,
        style = KcTheme.type.secondary,
    )
}

/** Season banner: the event and its sign-up countdown, the card counts, and a jump to the cards. */
@Composable
internal fun SeasonBanner(vm: TeamupViewModel, onBrowse: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // Ticks once a second while an event is known.
    var now by remember { mutableStateOf(Instant.now()) }
    LaunchedEffect(vm.event) {
        while (vm.event != null) { delay(1000); now = Instant.now() }
    }
    val event = vm.event
    Column(
        Modifier.padding(12.dp).fillMaxWidth().clip(RoundedCornerShape(18.dp))
            .background(colors.accentSoft).padding(16.dp),
    ) {
        Text(event?.title?.takeIf { it.isNotBlank() } ?: "组队广场", color = colors.text, style = type.title, fontWeight = FontWeight.W700)
        Text(
            event?.description?.takeIf { it.isNotBlank() } ?: "发一张组队名片，找到一起做作品的伙伴。",
            color = colors.muted, style = type.secondary, modifier = Modifier.padding(top = 4.dp),
        )
        vm.remainingSeconds(now)?.let { left ->
            Text(
                if (left > 0) "报名截止还剩 ${countdown(left)}" else "报名已截止",
                color = colors.accent, style = type.rowTitle, modifier = Modifier.padding(top = 10.dp),
            )
        }
        Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            vm.stats?.let { s ->
                Text(
                    "${s.totalProfileCount} 张名片 · ${s.totalRecruitingCount} 人在招募",
                    color = colors.muted, style = type.caption, modifier = Modifier.weight(1f),
                )
            } ?: Spacer(Modifier.weight(1f))
            Text(
                "看看名片",
                Modifier.tap(scale = 0.94f, onClick = onBrowse).clip(RoundedCornerShape(14.dp))
                    .background(colors.fill).padding(horizontal = 12.dp, vertical = 6.dp),
                color = colors.onFill, style = type.secondary,
            )
        }
    }
}

/** Skill filter: 全部 plus one chip per skill with its card count. */
@Composable
internal fun SkillRow(vm: TeamupViewModel) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Chip("全部", vm.skill == null) { vm.selectSkill(null) }
        skillList.forEach { meta ->
            val count = vm.skillCounts.firstOrNull { it.skill == meta.key }?.count ?: 0
            Chip(if (count > 0) "${meta.label} $count" else meta.label, vm.skill == meta.key) { vm.selectSkill(meta.key) }
        }
    }
}

/** A recommended card in the horizontal row: who, why, and their headline. */
@Composable
internal fun RecommendCard(profile: TeamupProfile, reason: String, onClick: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Column(
        Modifier.width(220.dp).tap(scale = 0.97f, onClick = onClick).clip(RoundedCornerShape(16.dp))
            .background(colors.panel).padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(profile.author?.avatarUrl, profile.name, profile.userId, 36.dp)
            Text(
                profile.name, Modifier.weight(1f).padding(horizontal = 8.dp), color = colors.text,
                style = type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            reason, Modifier.padding(top = 8.dp).clip(RoundedCornerShape(8.dp)).background(colors.accentSoft)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            color = colors.accent, style = type.caption,
        )
        Text(
            profile.headline, Modifier.padding(top = 6.dp), color = colors.text, style = type.secondary,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        SkillLine(profile, Modifier.padding(top = 6.dp))
    }
}

/** A card in the full list: cover, author, state, headline, skills, wanted roles and counts. */
@Composable
internal fun ProfileCard(profile: TeamupProfile, modifier: Modifier, onClick: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Column(modifier.fillMaxWidth().tap(scale = 0.98f, onClick = onClick).clip(RoundedCornerShape(16.dp)).background(colors.panel)) {
        profile.backgroundUrl?.let { url ->
            RemoteImage(url, null, Modifier.fillMaxWidth().height(96.dp), contentScale = ContentScale.Crop)
        }
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(profile.author?.avatarUrl, profile.name, profile.userId, 40.dp)
                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    Text(profile.name, color = colors.text, style = type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(postTime(profile.updatedAt.ifBlank { profile.createdAt }), color = colors.subtle, style = type.caption)
                }
                Text(
                    if (profile.recruiting) "招募中" else "已停止",
                    Modifier.clip(RoundedCornerShape(8.dp))
                        .background(if (profile.recruiting) colors.accentSoft else colors.panelMuted)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = if (profile.recruiting) colors.accent else colors.subtle, style = type.caption,
                )
            }
            Text(
                profile.headline, Modifier.padding(top = 10.dp), color = colors.text, style = type.body,
                fontWeight = FontWeight.W600, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            introPlain(profile.intro).takeIf { it.isNotBlank() }?.let {
                Text(it, Modifier.padding(top = 4.dp), color = colors.muted, style = type.secondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            SkillLine(profile, Modifier.padding(top = 8.dp))
            if (profile.lookingFor.isNotEmpty()) {
                Text(
                    "想找：" + profile.lookingFor.joinToString("、") { skillMeta(it).label },
                    Modifier.padding(top = 4.dp), color = colors.muted, style = type.caption, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                "${compactCount(profile.viewCount)} 浏览 · ${compactCount(profile.commentCount)} 留言",
                Modifier.padding(top = 8.dp), color = colors.subtle, style = type.caption,
            )
        }
    }
}

/** "程序·精通  美术·熟练 …" on one line. */
@Composable
private fun SkillLine(profile: TeamupProfile, modifier: Modifier) {
    if (profile.skills.isEmpty()) return
    Text(
        profile.skills.joinToString("  ") { "${skillMeta(it.skill).label}·${levelLabel(it.level)}" },
        modifier, color = KcTheme.colors.accent, style = KcTheme.type.caption, maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** The row under the list while the next page loads. */
@Composable
internal fun TeamupLoadingMoreItem() {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(22.dp), color = KcTheme.colors.accent, strokeWidth = 2.dp)
    }
}

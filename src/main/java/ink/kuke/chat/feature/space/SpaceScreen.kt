/*
 * Builds the space tab: a header card shared with the drawer, a grid of features the bottom bar
 * does not hold, and a card of menu entries. All data sits in one local SpaceData state. It is
 * loaded once on entry and again on pull-to-refresh, and the header, stats and grid badges all
 * read it. The grid follows the nav order from NavPrefsStore, so reordering the bottom bar changes
 * which cells appear. Presence editing opens PresenceSheet and hands the result to savePresence on
 * this screen's scope.
 */
package ink.kuke.chat.feature.space

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.settings.GroupCard
import ink.kuke.chat.feature.settings.NavFeatures
import ink.kuke.chat.feature.settings.NavPrefsStore
import ink.kuke.chat.feature.settings.RowDivider
import ink.kuke.chat.feature.settings.ToastHost
import ink.kuke.chat.feature.settings.rememberToast
import ink.kuke.chat.ui.components.KcLargeTitle
import ink.kuke.chat.ui.components.UnreadBadge
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.KeepAliveRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.LocalBottomBarSpace
import ink.kuke.chat.ui.shell.SettingsRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

/** 宫格每行的格数。 */
private const val GridColumns = 4

/**
 * 「空间」标签页：自己的资料与在线状态、计数、功能宫格（底栏放不下的功能），以及任务、风纪、
 * 公告、设置等入口。下拉刷新。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpaceScreen(graph: AppGraph) {
    val nav = LocalAppNav.current
    val context = LocalContext.current
    val colors = KcTheme.colors
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    val session by graph.session.session.collectAsStateWithLifecycle()
    // remember keeps the store lookup to a single call. The order flow is collected with the
    // lifecycle, so the grid rebuilds when the order changes.
    val order by remember { NavPrefsStore.shared(context) }.order.collectAsStateWithLifecycle()
    val dataState = remember { mutableStateOf<SpaceData?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var presenceOpen by remember { mutableStateOf(false) }
    // Runs once on entry. The load runs on the remembered scope and fills dataState only when it
    // returns data.
    LaunchedEffect(Unit) { drawerPanelReload(scope, graph, dataState) }
    val data = dataState.value

    // 底栏前两格之外、有自己页面的功能进宫格。
    val cells = order.drop(2).mapNotNull { NavFeatures.byId(it) }.mapNotNull { feature ->
        val route = feature.route ?: return@mapNotNull null
        GridCell(
            label = feature.label,
            icon = feature.icon(),
            badge = when (feature.id) {
                "tasks" -> data?.tasksDue ?: 0
                "jury" -> data?.juryPending ?: 0
                else -> 0
            },
            dot = false,
            tint = featureTint(feature.id),
            onClick = { nav.go(route) },
        )
    }

    Box(Modifier.fillMaxSize().background(colors.chat)) {
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    refreshing = true
                    loadSpaceData(graph)?.let { dataState.value = it }
                    refreshing = false
                }
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                KcLargeTitle("空间") {
                    Box(
                        Modifier.size(44.dp).clip(RoundedCornerShape(22.dp)).clickable { nav.go(SettingsRoute) },
                        contentAlignment = Alignment.Center,
                    ) { KcIcon(KcIcons.settings, colors.text, size = 22.dp, contentDescription = "设置") }
                }
                GroupCard {
                    SpaceHeader(session?.user, data, toast, scope, onPresence = { presenceOpen = true })
                    SpaceStats(data, nav)
                    Spacer(Modifier.height(8.dp))
                }
                // The grid card and the spacer above it are left out when no feature qualifies.
                if (cells.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    GroupCard { FeatureGrid(cells) }
                }
                Spacer(Modifier.height(12.dp))
                GroupCard {
                    DrawerPanelMenu(nav, data?.me, dataState).Content()
                    RowDivider()
                    MenuRow("后台接收消息", KcIcons.batteryFull, featureTint("keepalive"), onClick = { nav.go(KeepAliveRoute) })
                    MenuRow("设置", KcIcons.settings, featureTint("settings"), onClick = { nav.go(SettingsRoute) })
                }
                // Bottom space is the bar's reserved height plus 16dp, so the last card can scroll
                // clear of the bottom bar.
                Spacer(Modifier.height(LocalBottomBarSpace.current + 16.dp))
            }
        }
        ToastHost(toast)
    }

    if (presenceOpen) {
        // The sheet starts from the session user, not from the loaded data, and defaults to
        // "online" with empty text.
        val user = session?.user
        PresenceSheet(
            initialStatus = user?.presenceStatus ?: "online",
            initialText = user?.presenceText.orEmpty(),
            onDismiss = { presenceOpen = false },
            onPick = { code, text ->
                presenceOpen = false
                scope.launch { savePresence(graph, code, text, scope, dataState, toast) }
            },
        )
    }
}

/** 功能宫格：每行 [GridColumns] 格，图标块带角标或小红点。 */
@Composable
private fun FeatureGrid(cells: List<GridCell>) {
    // Lays cells out GridColumns to a row, and every cell has weight 1 so columns stay equal.
    val colors = KcTheme.colors
    Column(Modifier.padding(vertical = 10.dp)) {
        // chunked splits the cells into rows of 4. Example: 6 cells give a row of 4 and a row of
        // 2, and the second row is padded with 2 spacers below.
        cells.chunked(GridColumns).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                row.forEach { cell ->
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).clickable(onClick = cell.onClick).padding(vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box {
                            val tint = cell.tint ?: colors.accent
                            Box(
                                Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = 0.14f)),
                                contentAlignment = Alignment.Center,
                            ) { KcIcon(cell.icon, tint, size = 22.dp) }
                            // A badge takes precedence over a dot, so a cell with both shows only
                            // the count.
                            if (cell.badge > 0) {
                                UnreadBadge(cell.badge, Modifier.align(Alignment.TopEnd).padding(start = 30.dp))
                            } else if (cell.dot) {
                                Box(Modifier.align(Alignment.TopEnd).size(8.dp).clip(RoundedCornerShape(4.dp)).background(colors.unread))
                            }
                        }
                        Text(cell.label, Modifier.padding(top = 6.dp), color = colors.text, style = KcTheme.type.caption, maxLines = 1)
                    }
                }
                // 末行不满时补空格，保持列宽一致。
                repeat(GridColumns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/*
 * Renders the settings hub and the titled subpages that it opens through settings page routes. The
 * hub first shows a cached summary of server-side state, then runs three independent requests in
 * one effect and stores their combined result back in the screen cache. Any part that fails to
 * load stays null, and its row then shows no value. The subpage entry point chooses a title and a
 * body from the page string, with a fallback for unknown pages. The appearance page is handed off
 * whole to its own screen.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.feature.appearance.AppearanceScreen
import ink.kuke.chat.feature.appearance.AppearanceStore
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.SettingsPageRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Wraps each request in its own runCatching, so a failure in one leaves only that field null while
 * the others still load.
 */
private suspend fun loadSummary(graph: AppGraph): Summary {
    val profile = runCatching { fetchMyProfile(graph) }.getOrNull()
    val reports = runCatching {
        val res = graph.api.get("/reports/me")
        // 接口可能直接返回数组，也可能是 { items: [...] }
        val items = res as? JsonArray ?: ((res as? JsonObject)?.get("items") as? JsonArray)
        // Counts only array entries that are objects whose status is "pending". For example,
        // statuses pending, done and pending give 2. An absent or non-array list gives null, not
        // 0.
        items?.count { (it as? JsonObject)?.let { obj -> string(obj, "status") } == "pending" }
    }.getOrNull()
    // Yields null when the response is not an object or when points is missing or not an integer.
    val pts = runCatching {
        (graph.api.get("/moderation/me") as? JsonObject)?.get("points")?.jsonPrimitive?.intOrNull
    }.getOrNull()
    // The first field is null when the profile fetch failed, true when ccwStudentOid is non-blank,
    // and false otherwise. The security row uses all three states.
    return Summary(profile?.let { !it.ccwStudentOid.isNullOrBlank() }, reports, pts)
}

private fun openSettingsPage(nav: AppNav, page: String) = nav.go(SettingsPageRoute(page))

@Composable
fun SettingsScreen(graph: AppGraph) {
    val nav = LocalAppNav.current
    val c = KcTheme.colors
    val t = KcTheme.type
    val ctx = LocalContext.current
    val session by graph.session.session.collectAsStateWithLifecycle()
    val user = session?.user
    val look by AppearanceStore.shared(ctx).state.collectAsStateWithLifecycle()
    val navOrder by NavPrefsStore.shared(ctx).order.collectAsStateWithLifecycle()
    // 摘要信息缓存一份：本页的服务器状态摘要
    val summarySlot = remember(graph) { graph.screenCache.slot<Summary>("settings.summary") }
    // Seeds the state from the last cached summary so that rows show old values at once instead of
    // waiting for the network.
    var summary by remember { mutableStateOf(summarySlot.get() ?: Summary()) }
    // Keyed on Unit, so it reloads once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val loaded = loadSummary(graph)
        // Leaving the screen cancels this effect; keep the cached values in that case.
        ensureActive()
        // Writes the cache before updating the state, so the next visit starts from the newest
        // result.
        summarySlot.put(loaded)
        summary = loaded
    }
    // The text fills the about row's value. The flag both turns that text to the accent colour and
    // marks the row as unread.
    val (badgeText, badgeDot) = rememberUpdateBadge(graph)
    var confirmLogout by remember { mutableStateOf(false) }

    KcPage("设置", { nav.back() }) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(bottom = 32.dp)) {
            // 个人卡片
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 14.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.panel)
                    .clickable { openSettingsPage(nav, "profile") }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(user?.avatarUrl, user?.displayName ?: "", user?.id ?: 0L, 52.dp)
                Column(Modifier.weight(1f).padding(start = 14.dp)) {
                    Text(user?.displayName ?: "", color = c.text, maxLines = 1, style = t.title)
                    Text("@${user?.username ?: ""} · 我的资料、在线状态", color = c.muted, maxLines = 1, style = t.caption)
                }
                KcIcon(KcIcons.chevron, c.subtle, size = 16.dp)
            }

            GroupLabel("账号")
            GroupCard {
                SettingsRow("我的资料", icon = KcIcons.profile, iconColor = Color(0xFF1F6BFF), iconBadge = true, onClick = { openSettingsPage(nav, "profile") })
                RowDivider()
                // Null here means the profile could not be loaded, and the value is then left
                // blank rather than showing "not bound".
                val ccw = summary.ccwBound
                SettingsRow(
                    "账号与安全", icon = KcIcons.shieldCheck, iconColor = Color(0xFF12A679), iconBadge = true,
                    value = when (ccw) { true -> "CCW 已绑定"; false -> "CCW 未绑定"; null -> null },
                    onClick = { openSettingsPage(nav, "security") },
                )
            }
            GroupLabel("偏好")
            GroupCard {
                SettingsRow("外观", icon = KcIcons.palette, iconColor = Color(0xFF7A55D6), iconBadge = true, value = look.summary, onClick = { openSettingsPage(nav, "appearance") })
                RowDivider()
                SettingsRow("通用", icon = KcIcons.sliders, iconColor = Color(0xFF6B7385), iconBadge = true,
                    value = "通知 · 提示音 · 隐私", onClick = { openSettingsPage(nav, "general") })
                RowDivider()
                // Shows the labels of the first two saved ids. Ids that NavFeatures.byId does not
                // resolve are dropped, so the result can hold fewer than two labels or be empty.
                SettingsRow("底栏与功能排序", icon = KcIcons.layoutGrid, iconColor = Color(0xFF0B97E8), iconBadge = true,
                    value = navOrder.take(2).mapNotNull { NavFeatures.byId(it)?.label }.joinToString(" · "),
                    onClick = { openSettingsPage(nav, "nav") })
            }
            GroupLabel("社区秩序")
            GroupCard {
                // Zero or null pending reports show no value. For example, 3 shows "3 条处理中".
                SettingsRow("举报记录", icon = KcIcons.flag, iconColor = Color(0xFFF0700A), iconBadge = true,
                    value = summary.pendingReports?.takeIf { it > 0 }?.let { "$it 条处理中" },
                    onClick = { openSettingsPage(nav, "reports") })
                RowDivider()
                // A points value of 0 still shows, as "记分 0", because only null hides the value.
                SettingsRow("处罚与申诉", icon = KcIcons.gavel, iconColor = Color(0xFFE5484D), iconBadge = true,
                    value = summary.points?.let { "记分 $it" },
                    onClick = { openSettingsPage(nav, "penalties") })
            }
            GroupLabel("其他")
            GroupCard {
                SettingsRow("关于与更新", icon = KcIcons.info, iconColor = Color(0xFF12A679), iconBadge = true,
                    value = badgeText, valueColor = if (badgeDot) c.accent else c.muted, unread = badgeDot,
                    onClick = { openSettingsPage(nav, "about") })
                RowDivider()
                // Opens the same "about" page as the row above it.
                SettingsRow("支持 KukeChat", icon = KcIcons.heart, iconColor = Color(0xFFE64F8A), iconBadge = true,
                    value = "爱发电赞助 · CCW 作品投币",
                    onClick = { openSettingsPage(nav, "about") })
            }
            GroupLabel("")
            // Only sets a flag. Signing out waits for the dialog below to be confirmed.
            GroupCard { SettingsRow("退出登录", icon = KcIcons.logout, danger = true, onClick = { confirmLogout = true }) }
        }
    }

    // Drawn after the page content, so the dialog shows on top of it. Dismissing clears the flag,
    // while confirming calls signOut and leaves the flag unchanged.
    if (confirmLogout) {
        ConfirmDialog(
            title = "退出登录？",
            text = "退出后需要重新登录才能收到消息。",
            confirmText = "退出登录",
            danger = true,
            onConfirm = { graph.signOut() },
            onDismiss = { confirmLogout = false },
        )
    }
}

@Composable
fun SettingsPageScreen(graph: AppGraph, page: String) {
    val nav = LocalAppNav.current
    val ctx = LocalContext.current
    // 外观页自带导航标题
    if (page == "appearance") {
        AppearanceScreen(graph, AppearanceStore.shared(ctx))
        return
    }
    // Kept in step with the body mapping below. An unknown page string gets the generic title
    // together with the fallback text.
    val title = when (page) {
        "about" -> "关于与更新"
        "security" -> "账号与安全"
        "general" -> "通用"
        "nav" -> "底栏与功能排序"
        "reports" -> "举报记录"
        "penalties" -> "处罚与申诉"
        "changelog" -> "更新日志"
        "profile" -> "我的资料"
        else -> "设置"
    }
    KcPage(title, { nav.back() }) {
        // The "nav" page takes no graph. Every other listed page receives it.
        when (page) {
            "about" -> AboutPage(graph)
            "changelog" -> ChangelogPage(graph)
            "security" -> SecurityPage(graph)
            "general" -> GeneralPage(graph)
            "nav" -> NavPrefsPage()
            "reports" -> ReportsPage(graph)
            "penalties" -> PenaltiesPage(graph)
            "profile" -> ProfilePage(graph)
            else -> CenterText("没有这个设置页")
        }
    }
}

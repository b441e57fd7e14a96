/*
 * Shared helpers for the space tab and the profile drawer: loading the space data, presence
 * options and labels, feature colors, the menu row, and text and date formatting for
 * announcements. loadSpaceData fetches the current user first and only then starts the other
 * requests in parallel, so a missing user yields no data at all. The reload helpers write into
 * MutableState owned by the caller and leave it unchanged when the load returns null, so the
 * screen keeps what it already showed.
 */
package ink.kuke.chat.feature.space

import android.content.Context
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.feature.settings.ToastState
import ink.kuke.chat.feature.settings.copyToClipboard
import ink.kuke.chat.ui.components.UnreadBadge
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcTheme
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** 抽屉开合的动画节奏：不回弹、稍慢地收敛。 */
internal val Settle: AnimationSpec<Float> =
    spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow)

/**
 * 抽屉上次是否开着。进程内共享：离开首页再回来时新的抽屉状态按它恢复。
 */
internal var drawerLeftOpen = false

// ── 数据 ──

/** 拉齐空间页 / 抽屉要显示的全部数据；连「我」都取不到时为 null。各计数各自失败为空或 0。 */
internal suspend fun loadSpaceData(graph: AppGraph): SpaceData? {
    // Without the current user, none of the other requests run and the result is null.
    val me = fetchMe(graph) ?: return null
    // coroutineScope waits for all six async calls. If one of them throws, it cancels the others
    // and rethrows.
    return coroutineScope {
        val online = async { onlineCount(graph) }
        val jury = async { juryCount(graph) }
        val tasks = async { countDashboardTasks(graph) }
        val cover = async { loadCover(me, graph) }
        val stats = async { userStats(me, graph) }
        val friends = async { friendCount(graph) }
        // The stats object is awaited once because two fields are read from it. Only JSON
        // primitives become numbers. Example: {"post_count": 12} gives 12, while a missing key or
        // an object value gives null and shows as —.
        val s = stats.await()
        SpaceData(
            me = me,
            online = online.await(),
            juryPending = jury.await(),
            tasksDue = tasks.await(),
            cover = cover.await(),
            posts = (s?.get("post_count") as? JsonPrimitive)?.intOrNull,
            likes = (s?.get("like_count") as? JsonPrimitive)?.intOrNull,
            friends = friends.await(),
        )
    }
}

/** 抽屉面板当前的数据（还没加载好时为 null）。 */
internal fun drawerPanelData(dataState: MutableState<SpaceData?>): SpaceData? = dataState.value

/** 从抽屉进入一个页面；抽屉的开合由 [drawerLeftOpen] 记着，回来时照原样。 */
internal fun drawerPanelGo(nav: AppNav, route: Any) = nav.go(route)

/** 重新加载抽屉数据；失败时保留已有数据。 */
internal fun drawerPanelReload(scope: CoroutineScope, graph: AppGraph, dataState: MutableState<SpaceData?>) {
    // Runs on the caller's scope and replaces the state only with a non-null result.
    scope.launch { loadSpaceData(graph)?.let { dataState.value = it } }
}

/** 空间页的下拉刷新：[refreshing] 在加载期间为 true；失败时保留已有数据。 */
internal fun reload(scope: CoroutineScope, refreshing: MutableState<Boolean>, graph: AppGraph, data: MutableState<SpaceData>) {
    scope.launch {
        // refreshing wraps just the load and is reset to false after it.
        refreshing.value = true
        loadSpaceData(graph)?.let { data.value = it }
        refreshing.value = false
    }
}

/** 抽屉里点自己的 ID：复制到剪贴板并提示。 */
internal fun runDrawerAction(context: Context, id: Long, toast: ToastState, scope: CoroutineScope) {
    // Copies the id as plain decimal text, then shows a toast on the given scope.
    copyToClipboard(context, "KukeChat ID", id.toString())
    toast.show("已复制 ID $id", scope)
}

// ── 在线状态 ──

/** 可选的在线状态：键、名称、说明。 */
internal val PresenceOptions = listOf(
    PresenceOption("online", "在线", "随时可以聊"),
    PresenceOption("busy", "忙碌", "可能回得慢一些"),
    PresenceOption("away", "离开", "暂时不在手机旁"),
    PresenceOption("dnd", "请勿打扰", "不想被消息打扰"),
    PresenceOption("gaming", "游戏中", "正在打游戏"),
    PresenceOption("creating", "正在创作", "专心做作品中"),
    PresenceOption("custom", "自定义", "写一句自己的状态"),
)

/** 状态文字：自定义文案优先，否则按状态码；与联系人列表的写法一致。 */
fun presenceLabel(status: String?, text: String?): String =
    ink.kuke.chat.feature.contacts.presenceLabel(User(id = 0, presenceStatus = status, presenceText = text))

// ── 外观 ──

/** 各功能入口的图标底色。 */
fun featureTint(id: String): Color = when (id) {
    "contacts" -> Color(0xFF1F6BFF)
    "feed" -> Color(0xFFF0700A)
    "teamup" -> Color(0xFF7A55D6)
    "tasks" -> Color(0xFF12A679)
    "bots" -> Color(0xFF0B97E8)
    "jury" -> Color(0xFFE5484D)
    "shop" -> Color(0xFFE64F8A)
    "home" -> Color(0xFF1F6BFF)
    "favorites" -> Color(0xFFF5A623)
    "announcements" -> Color(0xFFF0700A)
    "level" -> Color(0xFFF5A623)
    "ranking" -> Color(0xFFD4A017)
    else -> Color(0xFF6B7385)
}

/** 抽屉与空间页的一行入口：彩色图标块 + 名称 + 角标 + 箭头。 */
@Composable
fun MenuRow(label: String, icon: ImageVector, tint: Color, badge: Int = 0, onClick: () -> Unit) {
    // Each row is at least 52dp tall and clickable across its full width.
    val colors = KcTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(tint.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) { KcIcon(icon, tint, size = 19.dp) }
        Text(label, Modifier.weight(1f).padding(start = 12.dp), color = colors.text, style = KcTheme.type.rowTitle)
        // The badge appears only for counts above 0, and the default of 0 hides it.
        if (badge > 0) UnreadBadge(badge, Modifier.padding(end = 6.dp))
        KcIcon(KcIcons.chevron, colors.subtle, size = 16.dp)
    }
}

// ── 公告文字 ──

private val MarkdownMarks = Regex("""!\[|\]\([^)]*\)|[#>*_`~\[\]]""")

/** 列表摘要：去掉常见的 Markdown 记号，并把换行与多余空白合成一个空格。 */
internal fun stripForSummary(content: String): String =
    content.replace(MarkdownMarks, "").replace(Regex("\\s+"), " ").trim()

private val MonthDay = DateTimeFormatter.ofPattern("M月d日")
private val YearMonthDay = DateTimeFormatter.ofPattern("yyyy年M月d日")

/** 公告日期：今年的写「M月d日」，往年的带年份；无法解析时为空串。 */
internal fun dateLabel(iso: String?, today: LocalDate = LocalDate.now(ZoneId.systemDefault())): String {
    // Uses the system zone for both the instant and the default today. A date in today's year
    // prints month and day without leading zeros. Any other year, earlier or later, gets the year
    // in front.
    val date = parseInstant(iso)?.atZone(ZoneId.systemDefault())?.toLocalDate() ?: return ""
    return date.format(if (date.year == today.year) MonthDay else YearMonthDay)
}

/*
 * Lays out the signed-in home screen: the current tab page fills the screen, a blurred bar floats
 * over its bottom edge, and the profile drawer lies above both. The bar always holds chat and
 * space. Between them come the first two features of the stored bar order; each either switches
 * the page named by the saveable current id or navigates to its own route. The bar's full height
 * is provided to the pages as LocalBottomBarSpace, and the pages and the bar share one HazeState.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.contacts.PendingRequests
import ink.kuke.chat.feature.settings.NavFeatures
import ink.kuke.chat.feature.settings.NavPrefsStore
import ink.kuke.chat.feature.space.ProfileDrawer
import ink.kuke.chat.feature.space.ProfileDrawerState
import ink.kuke.chat.feature.space.drawerSwipeOpen
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcDimens
import ink.kuke.chat.ui.theme.KcTheme

/**
 * 登录后的首页：底栏固定「聊天」和「空间」，中间两格是底栏排序设置的前两项。
 * 联系人 / 动态在底栏里切换标签页；其余功能点开即进入各自的路由。
 */
@Composable
fun Tabs(graph: AppGraph, nav: NavHostController) {
    val context = LocalContext.current
    val colors = KcTheme.colors
    val order by remember { NavPrefsStore.shared(context) }.order.collectAsStateWithLifecycle()
    val conversations by graph.conversations.items.collectAsStateWithLifecycle()
    // Survives recreation. Holds "chat", "space" or the id of an in-bar feature.
    var current by rememberSaveable { mutableStateOf("chat") }
    val holder = rememberSaveableStateHolder()
    // The same instance is passed to TabsContent and to the bar's hazeEffect below.
    val barHaze = remember { HazeState() }
    val scope = rememberCoroutineScope()
    // Rebuilt only if the coroutine scope changes.
    val drawer = remember(scope) { ProfileDrawerState(scope) }

    // Friend and group request events refresh the pending requests behind the contacts badge.
    LaunchedEffect(graph) { graph.realtime.events.collect(TabsRealtimeCollector(graph)) }

    // Unknown ids are dropped after take(2), so the bar can show fewer than two middle buttons.
    // For example, an order whose first id matches no feature yields only the second feature.
    val middle = order.take(2).mapNotNull { NavFeatures.byId(it) }
    // A tab page that was moved out of the bar falls back to chat.
    val pages = listOf("chat") + middle.filter { it.route == null }.map { it.id } + "space"
    // Also runs on first composition, which catches a restored current that no longer names a
    // page. Features with a route never become pages.
    LaunchedEffect(pages) { if (current !in pages) current = "chat" }

    // Conversations set to do-not-disturb don't count towards the chat badge.
    val unread = conversations.filter { !it.doNotDisturb }.sumOf { it.unreadCount }
    // Equals the bar's own height: the Row below pads for the same navigation inset and then takes
    // KcDimens.bottomBar. The 0.5dp border line above it is not counted.
    val barSpace = KcDimens.bottomBar + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // A rightward swipe on the chat tab pulls out the profile drawer, which lies over the bar.
    Box(Modifier.fillMaxSize().drawerSwipeOpen(drawer) { current == "chat" }) {
        CompositionLocalProvider(LocalBottomBarSpace provides barSpace) {
            TabsContent(current, barHaze, holder, graph, nav, drawer)
        }
        // The bar is aligned over the bottom of the pages rather than below them, so pages rely on
        // LocalBottomBarSpace to keep their last rows clear of it.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .hazeEffect(
                    barHaze,
                    HazeStyle(
                        backgroundColor = colors.panel,
                        tint = HazeTint(colors.panel.copy(alpha = 0.78f)),
                        blurRadius = 24.dp,
                    ),
                ),
        ) {
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(colors.border))
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding().height(KcDimens.bottomBar),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TabButton("聊天", KcIcons.message, current == "chat", unread) { current = "chat" }
                // Only contacts carries a badge, showing the pending request count.
                middle.forEach { feature ->
                    val badge = if (feature.id == "contacts") PendingRequests.count else 0
                    TabButton(feature.label, feature.icon(), current == feature.id, badge) {
                        val route = feature.route
                        // A routed feature navigates and leaves current unchanged, so the
                        // previously selected tab stays highlighted. A feature without a route
                        // switches the in-place page.
                        if (route != null) nav.navigate(route) else current = feature.id
                    }
                }
                TabButton("空间", KcIcons.profile, current == "space", 0) { current = "space" }
            }
        }
        ProfileDrawer(graph, drawer)
    }
}

/** 底栏的一格：图标 + 文字，选中时用强调色；badge 大于 0 时在图标右上角显示数字。 */
@Composable
private fun RowScope.TabButton(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    badge: Int,
    onClick: () -> Unit,
) {
    val colors = KcTheme.colors
    val tint = if (selected) colors.accent else colors.muted
    // The click uses its own remembered interaction source and a null indication, so tapping shows
    // no ripple.
    Column(
        Modifier
            .weight(1f)
            .fillMaxHeight()
            .clickable(remember { MutableInteractionSource() }, null, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box {
            KcIcon(icon, tint, size = 24.dp, contentDescription = label)
            // The count is offset 10dp right and 4dp up from the icon's top-end corner, so it
            // hangs partly outside the 24dp icon. Counts above 99 read "99+".
            if (badge > 0) {
                Text(
                    if (badge > 99) "99+" else badge.toString(),
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 10.dp, y = (-4).dp)
                        .background(colors.unread, CircleShape)
                        .padding(horizontal = 5.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                    lineHeight = 14.sp,
                )
            }
        }
        // The label uses the icon's tint: accent when selected, muted otherwise.
        Text(label, Modifier.padding(top = 2.dp), color = tint, fontSize = 11.sp)
    }
}

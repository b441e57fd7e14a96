/*
 * Overlays the personal drawer on the home content and connects its gestures to a shared
 * ProfileDrawerState. A horizontal swipe on the content opens it. A drag on the scrim or panel, a
 * tap on the scrim, or the system back gesture closes it. The panel offset and the scrim alpha
 * both come from state.progress, so one value drives all the motion. DrawerPanel loads space data
 * when the drawer opens and reuses the header, stats and menu rows that the space tab also shows.
 * Presence edits go through PresenceSheet and savePresence.
 */
package ink.kuke.chat.feature.space

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.feature.settings.ToastHost
import ink.kuke.chat.feature.settings.ToastState
import ink.kuke.chat.feature.settings.rememberToast
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.RemoteImage
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.FavoritesRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.OnlineUsersRoute
import ink.kuke.chat.ui.shell.SettingsRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 在首页内容上向右横滑拉出抽屉。[enabled] 在按下时读取；抽屉已显示或被行内横滑占用时不接手。
 */
fun Modifier.drawerSwipeOpen(state: ProfileDrawerState, enabled: () -> Boolean): Modifier =
    pointerInput(state) {
        // awaitEachGesture starts over at every new pointer-down, so the open condition is checked
        // again for each gesture.
        awaitEachGesture {
            // The condition is passed as a lambda so it is read during the gesture, not when the
            // modifier is built. A visible drawer or an active swipeBlocked stops this swipe from
            // opening it.
            swipeOpen({ enabled() && !state.swipeBlocked && !state.visible }, state, viewConfiguration.touchSlop)
        }
    }

/**
 * 首页左侧的个人抽屉（盖在内容之上）：自己的资料、在线状态、计数和常用入口。
 * 可拖动关闭，点遮罩关闭，系统返回手势按进度预览收起。
 */
@Composable
fun ProfileDrawer(graph: AppGraph, state: ProfileDrawerState) {
    val colors = KcTheme.colors
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The panel is 84% of the available width, capped at 360dp. Example: a 400dp width gives
        // 336dp, while 500dp would give 420dp and is capped to 360dp.
        val panelWidth = minOf(maxWidth * 0.84f, 360.dp)
        val widthPx = with(density) { panelWidth.toPx() }
        // This runs before the visibility check, so the state knows the pixel width even while the
        // drawer is hidden. Its drag and settle maths can use it from the very first open.
        SideEffect { state.widthPx = widthPx }
        // While hidden, nothing below is composed: not the scrim, not the panel, not the back
        // handler. DrawerPanel's remembered data therefore starts again from null on each new
        // showing.
        if (!state.visible) return@BoxWithConstraints
        // Horizontal deltas go straight to state.dragBy. The same draggable is attached to both
        // the scrim and the panel, so dragging either one moves the drawer.
        val drag = rememberDraggableState { dx -> state.dragBy(dx) }
        val dragToClose = Modifier.draggable(
            drag,
            Orientation.Horizontal,
            onDragStarted = { state.dragStart() },
            onDragStopped = { velocity -> state.settle(velocity) },
        )
        // The scrim's alpha equals progress, so it fades in step with the panel's slide.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = state.progress.value }
                .background(colors.scrim)
                .then(dragToClose)
                .pointerInput(state) { detectTapGestures { state.close() } },
        )
        Box(
            Modifier
                .fillMaxHeight()
                .width(panelWidth)
                .graphicsLayer { translationX = -(1f - state.progress.value) * widthPx }
                .background(colors.panel)
                .then(dragToClose),
        ) {
            DrawerPanel(graph, state)
        }
        // Active only while isOpen. The back gesture's progress events are passed to
        // collectBackPreview so the drawer can follow the gesture before it completes.
        PredictiveBackHandler(enabled = state.isOpen) { flow -> collectBackPreview(flow, state) }
    }
}

/**
 * Contents of the open drawer. It keeps its own copy of the space data, separate from the one
 * SpaceScreen holds.
 */
@Composable
private fun DrawerPanel(graph: AppGraph, state: ProfileDrawerState) {
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    // Null until the first load finishes, and it stays as it is if a later load returns null.
    val dataState = remember { mutableStateOf<SpaceData?>(null) }
    val session by graph.session.session.collectAsStateWithLifecycle()
    var presenceOpen by remember { mutableStateOf(false) }
    // 每次打开都刷新一遍计数。
    LaunchedEffect(state.isOpen) { if (state.isOpen) drawerPanelReload(scope, graph, dataState) }
    val data = drawerPanelData(dataState)
    // SpaceHeader prefers the session's user over the loaded data, so a presence change stored in
    // the session shows before any reload.
    val user = session?.user

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding().navigationBarsPadding()
                .padding(bottom = 16.dp),
        ) {
            SpaceHeader(user, data, toast, scope, onPresence = { presenceOpen = true })
            SpaceStats(data, nav)
            DrawerPanelMenu(nav, data?.me, dataState).Content()
            MenuRow("收藏", KcIcons.bookmark, featureTint("favorites"), onClick = { drawerPanelGo(nav, FavoritesRoute) })
            MenuRow("设置", KcIcons.settings, featureTint("settings"), onClick = { drawerPanelGo(nav, SettingsRoute) })
        }
        ToastHost(toast)
    }

    if (presenceOpen) {
        // The sheet starts from the session user, or from "online" with empty text when there is
        // none. It is hidden before savePresence starts, and the save runs on the panel's scope.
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

/**
 * 头部：封面、头像、名字与 ID（点一下复制）、在线状态（点一下修改）。名字和状态跟随会话里的
 * 用户，会话为空时用加载到的数据。
 */
@Composable
internal fun SpaceHeader(
    user: User?,
    data: SpaceData?,
    toast: ToastState,
    scope: CoroutineScope,
    onPresence: () -> Unit,
) {
    // Session values come first and the loaded data second. The id and name below resolve the same
    // way.
    val colors = KcTheme.colors
    val type = KcTheme.type
    val context = LocalContext.current
    val me = data?.me
    // The id falls back from the session user to the loaded me, then to 0, and 0 hides the ID
    // line. Example: no session and no data yet gives 0 and no ID text.
    val id = user?.id ?: me?.id ?: 0L
    // Falls back to an empty string, so the avatar and title can render before anything has
    // loaded.
    val name = user?.displayName ?: me?.displayName.orEmpty()
    Column(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().height(96.dp).background(colors.panelMuted)) {
            // Without a non-blank cover, the 96dp band simply stays panelMuted.
            if (!data?.cover.isNullOrBlank()) {
                RemoteImage(data?.cover, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Row(Modifier.padding(horizontal = 16.dp).padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(user?.avatarUrl ?: me?.avatarUrl, name, id, 56.dp)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(name, color = colors.text, style = type.title, fontWeight = FontWeight.W600, maxLines = 1)
                if (id != 0L) {
                    Text(
                        "ID $id",
                        Modifier.clickable(onClick = remember(id) { DrawerAction(context, id, toast, scope) }),
                        color = colors.muted,
                        style = type.caption,
                    )
                }
            }
        }
        Row(
            Modifier
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .clip(RoundedCornerShape(99.dp))
                .background(colors.panelMuted)
                .clickable(onClick = onPresence)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only null or "online" gives the ok-colored dot. Every other code, including
            // "custom", gives the warn color.
            val status = user?.presenceStatus ?: me?.presenceStatus
            Box(Modifier.size(8.dp).clip(CircleShape).background(if (status == null || status == "online") colors.ok else colors.warn))
            Text(
                presenceLabel(status, user?.presenceText ?: me?.presenceText),
                Modifier.padding(start = 6.dp),
                color = colors.text,
                style = type.secondary,
            )
        }
    }
}

/** 动态、获赞、好友三个计数，以及在线人数（点开在线用户列表）。 */
@Composable
internal fun SpaceStats(data: SpaceData?, nav: AppNav) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        // Each count shows as — while data or that count is null, so a failed count looks the same
        // as one that is still loading.
        listOf("动态" to data?.posts, "获赞" to data?.likes, "好友" to data?.friends).forEach { (label, value) ->
            Column(Modifier.weight(1f).padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(value?.toString() ?: "—", color = colors.text, style = type.number)
                Text(label, color = colors.muted, style = type.caption)
            }
        }
    }
    // The online line appears only once data holds a non-null online count. Tapping it opens the
    // online users list.
    data?.online?.let { online ->
        Text(
            "$online 人在线",
            Modifier
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable { nav.go(OnlineUsersRoute) }
                .padding(horizontal = 4.dp, vertical = 4.dp),
            color = colors.accent,
            style = type.caption,
        )
    }
}

package ink.kuke.chat.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.compose.rememberNavController
import ink.kuke.chat.core.AppGraph

/**
 * 登录后的主壳：持有 NavHostController 与 [MainShellAppNav]，向页面提供 [LocalAppNav]，
 * 并把通知要打开的会话、邀请链接的 token 经各自的路由打开后交还给调用方。
 */
@Composable
fun MainShell(
    graph: AppGraph,
    openConversation: Long?,
    onOpenHandled: () -> Unit,
    openInvite: String?,
    onInviteHandled: () -> Unit,
) {
    val controller = rememberNavController()
    val appNav = remember(controller) { MainShellAppNav(controller) }
    val content = remember(controller, graph, appNav) { MainShellContent(controller, graph, appNav) }

    // Effects run after the NavHost below has set its graph, so the routes can be pushed here.
    LaunchedEffect(openConversation) {
        val id = openConversation ?: return@LaunchedEffect
        appNav.go(ChatRoute(id))
        onOpenHandled()
    }
    LaunchedEffect(openInvite) {
        val token = openInvite ?: return@LaunchedEffect
        appNav.go(InviteRoute(token))
        onInviteHandled()
    }

    CompositionLocalProvider(LocalAppNav provides appNav) {
        // Back gestures inside the shell go through the relay that drives BackFx.
        PredictiveBackHost { content.Content() }
    }
}

/*
 * Builds the General settings page. The profile comes from rememberLoader, which is backed by the
 * "me.profile" screen-cache slot and fetches with GET /users/me. The notification and keep-alive
 * flags are recomputed each time the page resumes. The share_typing switch writes optimistically
 * through setShareTyping: the local profile changes at once, the PATCH reply then replaces it, and
 * a failed request restores the earlier copy. A toast reports failures.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.service.KeepAlive
import ink.kuke.chat.service.Notifier
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.KeepAliveRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 「通用」页：系统通知与后台接收消息的入口，以及「正在输入」是否对别人可见（share_typing）。
 * 提示音和振动跟随系统通知设置。
 */
@Composable
fun GeneralPage(graph: AppGraph) {
    val nav = LocalAppNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    val profile = rememberLoader(Unit, slot = graph.screenCache.slot("me.profile")) { fetchMyProfile(graph) }
    // 从系统设置回来时重读通知与耗电状态。
    val resumeKey = remember { mutableIntStateOf(0) }
    // Each ON_RESUME increments this counter, and the counter is the remember key of the next two
    // values, so they are recomputed; without it they would keep their first-composition values.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumeKey.intValue++ }
    val canNotify = remember(resumeKey.intValue) { Notifier.canPost(context) }
    val keepAliveReady = remember(resumeKey.intValue) { KeepAlive.ready(context) }

    fun setShareTyping(on: Boolean) {
        // With no profile loaded the tap does nothing, and the switch is disabled in that state
        // anyway. The whole profile is captured before the local change so a failure can restore
        // it.
        val before = profile.data ?: return
        // 先改本地，失败再退回。
        profile.mutate { it.copy(shareTyping = on) }
        scope.launch {
            runCatching { graph.api.patch("/users/me", buildJsonObject { put("share_typing", on) }) }
                .onSuccess { raw ->
                    runCatching { kcJson.decodeFromJsonElement(MyProfile.serializer(), raw) }
                        .onSuccess { saved -> profile.mutate { saved } }
                }
                .onFailure {
                    // This restores the full snapshot taken at tap time, not just the flipped
                    // flag.
                    profile.mutate { before }
                    toast.show(userMessage(it), scope)
                }
        }
    }

    Box(Modifier.fillMaxSize().background(KcTheme.colors.chat)) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(bottom = 32.dp),
        ) {
            GroupLabel("通知")
            GroupCard {
                SettingsRow(
                    "消息通知",
                    icon = KcIcons.bell,
                    subtitle = "横幅、提示音和振动在系统的通知设置里调整",
                    value = if (canNotify) "已开启" else "已关闭",
                    onClick = { KeepAlive.open(context, listOf(KeepAlive.notificationSettings(context))) },
                )
                RowDivider()
                SettingsRow(
                    "后台接收消息",
                    icon = KcIcons.batteryFull,
                    subtitle = "放开后台限制，退到后台也能及时收到消息",
                    value = if (keepAliveReady) "已设置" else "去设置",
                    onClick = { nav.go(KeepAliveRoute) },
                )
            }
            GroupLabel("隐私")
            GroupCard {
                val me = profile.data
                SwitchRow(
                    "让对方看到我正在输入",
                    checked = me?.shareTyping ?: true,
                    onChange = { setShareTyping(it) },
                    subtitle = if (profile.state is Load.Failed) "暂时读不到这项设置" else "关掉后，聊天里不会向对方显示「正在输入…」",
                    icon = KcIcons.eye,
                    enabled = me != null,
                )
            }
        }
        // ToastHost is the Box's last child, so it is drawn above the scrolling column.
        ToastHost(toast)
    }
}

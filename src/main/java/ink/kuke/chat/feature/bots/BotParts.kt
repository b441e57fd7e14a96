/*
 * Compose pieces for bots: an avatar with a status dot, a read-only five-star rating row, a dialog
 * that adds a bot to a group, and a one-time key display with a copy button. The group dialog
 * reads the conversation list from the graph and keeps only groups where the user's role is owner
 * or admin. It then calls BotApi.install in a coroutine and reports the outcome as a single string
 * through onDone. A busy flag blocks a second pick while a request is running.
 */
package ink.kuke.chat.feature.bots

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.tasks.ChoiceDialog
import ink.kuke.chat.feature.tasks.DialogCard
import ink.kuke.chat.feature.tasks.PrimaryButton
import ink.kuke.chat.feature.tasks.SoftButton
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.icons.solid
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

// 暖色。
val BotWarm = Color(0xFFF59F00)

/** 机器人头像：Avatar + 右下状态点（在线且未停用为 ok 色，否则灰）。 */
@Composable
fun BotAvatar(bot: Bot, size: Dp, modifier: Modifier = Modifier) {
    val c = KcTheme.colors
    Box(modifier.size(size)) {
        ink.kuke.chat.ui.components.Avatar(bot.avatarUrl ?: bot.user?.avatarUrl, bot.name, bot.accountId, size)
        // The dot is 26% of the avatar size, so a 40.dp avatar gets a 10.4.dp dot. The 2.dp border
        // in the panel colour separates the dot from the avatar image.
        val dot = size * 0.26f
        Box(
            Modifier.align(Alignment.BottomEnd).size(dot).clip(CircleShape)
                .background(if (bot.disabled || !bot.online) c.subtle else c.ok)
                .border(2.dp, c.panel, CircleShape),
        )
    }
}

/** 评分星，只读展示。 */
@Composable
fun Stars(rating: Double, size: Dp = 14.dp) {
    val c = KcTheme.colors
    Row(Modifier, Arrangement.spacedBy(1.dp), Alignment.CenterVertically) {
        for (i in 1..5) {
            // No half stars are drawn. With a rating of 3.8, stars 1 to 4 fill because 3.8 >=
            // 3.75, and star 5 stays empty until the rating reaches 4.75.
            val filled = rating >= i - 0.25   // 0.25 误差容忍
            KcIcon(if (filled) KcIcons.star.solid() else KcIcons.star, if (filled) c.star else c.subtle, size = size)
        }
    }
}

// ── 安装到群 ──────────────────────────────────────────────────────

/** 加进群聊：选哪个群。只列你是群主或管理员的群。传入 graph，自拿会话列表 + 发请求。 */
@Composable
fun InstallToGroupDialog(graph: AppGraph, bot: Bot, onDone: (String) -> Unit, onDismiss: () -> Unit) {
    val c = KcTheme.colors
    val scope = rememberCoroutineScope()
    val haptic = LocalView.current
    val conversations by graph.conversations.items.collectAsState()
    // Keyed on the collected list, so the filter reruns only when the flow emits. Roles must match
    // "owner" or "admin" exactly.
    val groups = remember(conversations) {
        conversations.filter { it.isGroup && (it.myRole == "owner" || it.myRole == "admin") }
    }
    // Wraps graph.api once and keeps it for as long as the dialog stays composed.
    val api = remember { BotApi(graph.api) }
    var busy by remember { mutableStateOf(false) }

    // With no eligible group, an explanation is shown and the early return keeps ChoiceDialog from
    // rendering.
    if (groups.isEmpty()) {
        DialogCard(onDismiss, "添加到群聊") {
            Text("你还没有管理的群聊。只有群主和管理员可以把机器人加进群。", color = c.muted, style = KcTheme.type.secondary)
            SoftButton("知道了", onDismiss, Modifier.fillMaxWidth())
        }
        return
    }

    ChoiceDialog(
        title = if (busy) "正在添加…" else "添加「${bot.name}」到哪个群",
        items = groups.map { it.id to it.name() },
        null,
        { convId ->
            if (busy) return@ChoiceDialog
            // Set before launching, so taps that arrive while the request is in flight hit the
            // guard above. The title also switches to the in-progress text.
            busy = true
            scope.launch {
                // Any exception thrown by install is routed to onFailure instead of escaping the
                // coroutine.
                runCatching { api.install(bot.id, convId) }
                    .onSuccess {
                        Haptics.confirm(haptic)
                        // The group name is looked up again by id. If the group has left the list,
                        // the message carries an empty name.
                        onDone("已添加到「${groups.firstOrNull { it.id == convId }?.name().orEmpty()}」")
                    }
                    .onFailure {
                        Haptics.reject(haptic)
                        onDone(it.userMessage())
                    }
                // Cleared after either outcome, so another group can be picked once the request
                // ends.
                busy = false
            }
        },
        onDismiss = onDismiss,
    )
}

/** 机器人 Key 明文展示，复制后按钮提示已复制。 */
@Composable
fun KeyDialog(key: String, title: String, onDismiss: () -> Unit) {
    val c = KcTheme.colors
    val ctx = LocalContext.current
    // Remembered locally, so the button keeps reading "copied" until the dialog leaves
    // composition.
    var copied by remember { mutableStateOf(false) }
    DialogCard(onDismiss, title) {
        Text("这是完整的机器人 Key，只会显示这一次。请立刻复制并妥善保存，不要放进公开仓库或网页源码。",
            color = c.muted, style = KcTheme.type.secondary)
        Box(
            Modifier.clip(RoundedCornerShape(10.dp)).background(c.panelMuted).padding(12.dp),
        ) {
            Text(key, color = c.text, style = KcTheme.type.body.copy(fontSize = 13.sp))
        }
        androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) {
            SoftButton(if (copied) "已复制" else "复制 Key", {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The key is copied as plain text, with "bot-key" as the clip's label.
                cm.setPrimaryClip(ClipData.newPlainText("bot-key", key))
                copied = true
            }, Modifier.weight(1f))
            PrimaryButton("我已保存", onDismiss, Modifier.weight(1f))
        }
    }
}

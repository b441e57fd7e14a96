/*
 * Renders a guide screen for receiving messages in the background. It shows whether the app may
 * post notifications and whether it is exempt from battery optimization, and links to the matching
 * system settings pages. Both states are read again each time the screen resumes, so coming back
 * from a settings page refreshes the result. Each setting is drawn by the private Step row, which
 * shows either an enabled badge or a button that hands intents to KeepAlive.open.
 */
package ink.kuke.chat.feature.space

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import ink.kuke.chat.service.KeepAlive
import ink.kuke.chat.service.Notifier
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

/** 后台接收消息的引导页。 */
@Composable
fun KeepAliveScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val colors = KcTheme.colors
    val type = KcTheme.type

    // 从设置页切回来要重新读一遍，用户可能刚点了允许。
    val resumeKey = remember { mutableIntStateOf(0) }
    // Each resume bumps this counter. The two remember blocks below are keyed on it, so they run
    // their checks again instead of keeping a cached result.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumeKey.intValue++ }

    // For example, if the user leaves with the counter at 1 and grants notifications, the counter
    // becomes 2 on return and canPost is called again.
    val canNotify = remember(resumeKey.intValue) { Notifier.canPost(ctx) }
    val ignoringBattery =
        remember(resumeKey.intValue) { KeepAlive.ignoringBatteryOptimizations(ctx) }
    // Not wrapped in remember, so it is read again on every recomposition.
    val vendor = KeepAlive.vendor

    // The top bar comes first. The body below has weight(1f), so it takes the remaining height and
    // scrolls while the bar stays fixed.
    Column(Modifier.fillMaxSize().background(colors.chat)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.panel)
                .statusBarsPadding()
                .height(56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 44dp circular tap target that calls onBack.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) { KcIcon(KcIcons.chevronLeft, colors.text, size = 24.dp, contentDescription = "返回") }
            Text("后台接收消息", color = colors.text, style = type.title)
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The all-set message needs only the two readable checks. Autostart is not counted
            // because its state is never read.
            Text(
                if (canNotify && ignoringBattery) "都设置好了。KukeChat 在后台也能及时收到消息。"
                else "${vendor.label}会在 App 退到后台后很快把它冻结，消息就收不到了。" +
                    "按下面几步放开，KukeChat 才能像 QQ、微信一样在后台及时提醒你。",
                color = colors.muted,
                style = type.secondary,
            )

            // Only one intent is wrapped in a list here. The other steps pass whatever their
            // intent helpers return.
            Step(
                KcIcons.bell, "允许通知", "不然新消息没法提醒你", canNotify, "去开启",
            ) { KeepAlive.open(ctx, listOf(KeepAlive.notificationSettings(ctx))) }

            Step(
                KcIcons.batteryFull, "不限制后台耗电", KeepAlive.batteryHint(), ignoringBattery, "去设置",
            ) { KeepAlive.open(ctx, KeepAlive.batteryIntents(ctx)) }

            // done is null because autostart cannot be checked, so this step always shows its
            // button.
            Step(
                KcIcons.refresh, "允许自启动", "${KeepAlive.autostartHint()}，开机后能自己连上", null, "去设置",
            ) { KeepAlive.open(ctx, KeepAlive.autostartIntents(ctx)) }

            Text(
                "放开之后 KukeChat 会在通知栏常驻一条「正在后台接收消息」，" +
                    "这是安卓要求的，可以在系统通知设置里把「保持连接」这一类收起来。" +
                    "耗电和 QQ、微信的后台差不多。",
                color = colors.subtle,
                style = type.caption,
            )
        }
    }
}

/**
 * Draws one settings row: an icon tile, then the title and description, then a trailing status.
 * When done is true, the status is a green enabled badge. When done is false or null, it is an
 * action button that runs onAction.
 */
@Composable
private fun Step(
    icon: ImageVector,
    title: String,
    desc: String,
    done: Boolean?,
    actionLabel: String,
    onAction: () -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.panel)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.accentSoft),
            contentAlignment = Alignment.Center,
        ) { KcIcon(icon, colors.accent, size = 22.dp) }
        // weight(1f) makes the text column fill the space between the icon and the trailing
        // element. Long descriptions then wrap instead of pushing the button off the row.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, color = colors.text, style = type.rowTitle)
            Spacer(Modifier.height(2.dp))
            Text(desc, color = colors.muted, style = type.caption)
        }
        // done 为 null 表示状态读不到，始终显示操作按钮。
        if (done == true) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                KcIcon(KcIcons.checkCircle, colors.ok, size = 18.dp)
                Text("已开启", color = colors.ok, style = type.caption, modifier = Modifier.padding(start = 4.dp))
            }
        } else {
            // clickable comes after clip and background but before padding. The whole padded pill
            // is therefore the tap area, and the ripple stays inside the rounded shape.
            Text(
                actionLabel,
                color = colors.onFill,
                style = type.secondary,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.fill)
                    .clickable(onClick = onAction)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
            )
        }
    }
}

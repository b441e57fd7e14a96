/*
 * Renders the About settings page and a small update-badge helper, both driven by the shared
 * UpdateCenter state. AboutPage collects UpdateCenter.phase and reads it twice, once to pick a
 * status line and once to pick an action button, so both when blocks need a branch for any new
 * phase. Entering the page starts a quiet check, and the buttons hand off to UpdateCenter.open,
 * install or a manual check. rememberUpdateBadge starts a startup check and turns
 * UpdateCenter.latest into a label and a flag for an update row. The developer and support rows
 * open their links through openExternal.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.SettingsPageRoute
import ink.kuke.chat.ui.theme.KcTheme

/**
 * Name and profile-link pairs shown in list order as rows of the developer card; adding a pair
 * adds a row with a divider above it.
 */
private val Developers = listOf(
    "dev-alpha" to "https://profiles.example/dev-alpha",
    "dev-beta" to "https://profiles.example/dev-beta",
)

private const val SPONSOR_URL = "https://sponsor.example/a/project"
private const val CCW_SUPPORT_URL = "https://works.example/detail/project"

/**
 * "关于"页：应用信息、应用内查更新/更新日志、开发者、赞助支持。
 */
@Composable
fun AboutPage(graph: AppGraph) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val context = LocalContext.current
    val nav = LocalAppNav.current
    // collectAsState recomposes the page on every phase change, so the status text and buttons
    // follow a check or download that started elsewhere, for example from the badge's startup
    // check.
    val phase by UpdateCenter.phase.collectAsState()

    // Runs once each time the page enters composition. It checks only from Idle, so reopening the
    // page never restarts a check or disturbs a download or a ready install. manual = false
    // keeps this automatic check quiet.
    LaunchedEffect(Unit) {
        if (UpdateCenter.phase.value == UpdateCenter.Phase.Idle) UpdateCenter.check(graph, manual = false)
    }

    Box(Modifier.fillMaxWidth().background(colors.chat)) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(bottom = 32.dp),
        ) {
            // 应用信息
            Row(Modifier.padding(horizontal = 20.dp, vertical = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(52.dp).clip(RoundedCornerShape(14.dp)).background(colors.fill),
                    contentAlignment = Alignment.Center,
                ) { KcIcon(KcIcons.message, tint = colors.onFill, size = 28.dp) }
                Column(Modifier.padding(start = 14.dp)) {
                    Text("KukeChat", color = colors.text, style = type.title)
                    // Same version source that rememberUpdateBadge falls back to when no update is
                    // known.
                    Text("v${AppUpdater.currentVersion}", color = colors.muted, style = type.caption)
                }
            }

            // 应用内更新
            GroupLabel("软件更新")
            GroupCard {
                Column(Modifier.padding(14.dp)) {
                    // Idle shares the checking text because the LaunchedEffect above starts a
                    // check from Idle right after the first composition, so Idle is only briefly
                    // visible here.
                    when (val p = phase) {
                        UpdateCenter.Phase.Idle, UpdateCenter.Phase.Checking ->
                            Text("正在检查更新…", color = colors.muted, style = type.secondary)
                        is UpdateCenter.Phase.UpToDate ->
                            Text("已是最新版本（v${p.version}）", color = colors.ok, style = type.secondary)
                        is UpdateCenter.Phase.Available ->
                            Text(
                                "发现新版本 v${p.info.latestVersion}" + if (p.info.forced) "（需要更新）" else "",
                                color = colors.text, style = type.rowTitle, fontWeight = FontWeight.W600,
                            )
                        is UpdateCenter.Phase.Downloading -> {
                            // A negative progress is treated as unknown and shows no percentage;
                            // otherwise the fraction is scaled and truncated, so 0.375 becomes
                            // (37.5).toInt() = 37 and reads "  37%", and 0.999 still reads 99%.
                            Text(
                                "正在下载 v${p.info.latestVersion}" + if (p.progress >= 0f) "  ${(p.progress * 100).toInt()}%" else "",
                                color = colors.text, style = type.secondary,
                            )
                            Spacer(Modifier.height(10.dp))
                            // The same sign test chooses the bar type: a non-negative fraction
                            // drives a determinate bar through the progress lambda, while a
                            // negative one falls to the indeterminate bar so an unknown length
                            // still shows activity.
                            if (p.progress >= 0f) {
                                LinearProgressIndicator(progress = { p.progress }, modifier = Modifier.fillMaxWidth(), color = colors.text, trackColor = colors.panelMuted)
                            } else {
                                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = colors.text, trackColor = colors.panelMuted)
                            }
                        }
                        is UpdateCenter.Phase.Ready ->
                            Text("v${p.info.latestVersion} 已下载，点「安装」完成更新", color = colors.ok, style = type.secondary)
                        is UpdateCenter.Phase.Error ->
                            Text(p.message, color = colors.danger, style = type.secondary)
                    }
                    Spacer(Modifier.height(12.dp))
                    // Checking and Idle get no button, so a new check cannot be started while one
                    // is expected to be pending; the else branch covers UpToDate, which has no
                    // dedicated branch in this block, and offers a manual recheck.
                    when (val p = phase) {
                        is UpdateCenter.Phase.Available ->
                            PrimaryButton("查看更新", { UpdateCenter.open() }, Modifier.fillMaxWidth())
                        is UpdateCenter.Phase.Ready ->
                            PrimaryButton("安装", { UpdateCenter.install(context) }, Modifier.fillMaxWidth())
                        is UpdateCenter.Phase.Downloading ->
                            SecondaryButton("查看进度", { UpdateCenter.open() }, Modifier.fillMaxWidth())
                        UpdateCenter.Phase.Checking, UpdateCenter.Phase.Idle -> Unit
                        is UpdateCenter.Phase.Error ->
                            SecondaryButton(if (p.info != null) "查看更新" else "检查更新", {
                                // An error that still carries update info lets the user reopen
                                // that update. Without info it rechecks with manual = true,
                                // so a successful retry visibly reports the result.
                                if (p.info != null) UpdateCenter.open() else UpdateCenter.check(graph, manual = true)
                            }, Modifier.fillMaxWidth())
                        else -> SecondaryButton("检查更新", { UpdateCenter.check(graph, manual = true) }, Modifier.fillMaxWidth())
                    }
                }
                RowDivider(0)
                // Navigates within the app shell using the settings route key "changelog" rather
                // than leaving the app.
                SettingsRow(
                    title = "更新日志",
                    subtitle = "看看每个版本改了什么",
                    onClick = { nav.go(SettingsPageRoute("changelog")) },
                )
            }

            // 开发者
            GroupLabel("开发者")
            GroupCard {
                // Each pair is destructured into name and url, and the i > 0 test puts dividers
                // only between rows, so one developer gives a card with no divider.
                Developers.forEachIndexed { i, (name, url) ->
                    if (i > 0) RowDivider()
                    SettingsRow(
                        title = name,
                        icon = KcIcons.profile,
                        onClick = { openExternal(context, url) },
                        trailing = {
                            // 外链图标
                            KcIcon(KcIcons.external, tint = colors.subtle, size = 16.dp)
                        },
                    )
                }
            }

            // 支持
            GroupLabel("支持 KukeChat")
            // Both support rows open external pages and carry the same trailing external-link icon
            // as the developer rows.
            GroupCard {
                SettingsRow(
                    title = "爱发电赞助",
                    subtitle = "直接支持开发、维护和服务器费用",
                    icon = KcIcons.heart,
                    iconColor = colors.danger,
                    onClick = { openExternal(context, SPONSOR_URL) },
                    trailing = { KcIcon(KcIcons.external, tint = colors.subtle, size = 16.dp) },
                )
                RowDivider()
                SettingsRow(
                    title = "CCW 作品投币",
                    subtitle = "不方便赞助的话，去作品页投个币也是很大的鼓励",
                    icon = KcIcons.star,
                    iconColor = colors.star,
                    onClick = { openExternal(context, CCW_SUPPORT_URL) },
                    trailing = { KcIcon(KcIcons.external, tint = colors.subtle, size = 16.dp) },
                )
            }

            Text(
                "KukeChat 由个人独立开发和维护，服务器等费用也由开发者承担。",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                color = colors.muted, style = type.caption,
            )
        }
    }
}

/**
 * 应用更新行的尾部角标。返回 (角标文字, 是否有新版本)。
 */
@Composable
fun rememberUpdateBadge(graph: AppGraph): Pair<String, Boolean> {
    // Keyed on Unit, so the startup check runs once each time the caller enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { UpdateCenter.checkOnStartup(graph) }
    // A null value before any result is known, or one whose hasUpdate is not true, falls to the
    // current-version label.
    val info by UpdateCenter.latest.collectAsState()
    // With latestVersion "2.1.0" and hasUpdate true this returns ("v2.1.0 可更新", true); in every
    // other case it returns the installed version label with false, so callers can style the badge
    // from the Boolean alone.
    return if (info?.hasUpdate == true) "v${info!!.latestVersion} 可更新" to true
    else "v${AppUpdater.currentVersion}" to false
}

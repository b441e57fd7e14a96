/*
 * Renders the in-app update flow and the release history page in Compose. UpdateHost starts one
 * startup check, forwards each ON_RESUME event to UpdateCenter, and composes UpdateDialog only
 * while UpdateCenter.dialogOpen is true and its phase is not Idle. The dialog builds everything
 * from the phase it is given. Without release info it shows a short checking, up-to-date or error
 * panel. With release info it shows a header, a scrollable changelog, a status area for the phase,
 * and buttons that call UpdateCenter to download, install, postpone or close. ChangelogText is
 * shared by the dialog and ChangelogPage, which loads AppUpdater.history once and shows a loading,
 * error, empty or list state.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.theme.KcTheme

/**
 * 启动时检查一次更新，回到前台时通知 UpdateCenter，并在需要时渲染更新对话框。
 */
@Composable
fun UpdateHost(graph: AppGraph) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // The Unit key makes this run once each time UpdateHost enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { UpdateCenter.checkOnStartup(graph) }

    // Keyed on the lifecycle, so a new owner gets a fresh observer. onDispose unregisters it, so a
    // disposed host stops forwarding resume events.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) UpdateCenter.onResume(context)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Both flows are collected as state, so any change recomposes the host.
    val open by UpdateCenter.dialogOpen.collectAsState()
    val phase by UpdateCenter.phase.collectAsState()
    // Returning early removes the Dialog from composition entirely, rather than hiding it.
    if (!open || phase == UpdateCenter.Phase.Idle) return
    UpdateDialog(graph, phase)
}

@Composable
private fun UpdateDialog(graph: AppGraph, phase: UpdateCenter.Phase) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val context = LocalContext.current
    val info = UpdateCenter.infoOf(phase)
    // Comparing with true treats a missing info as not forced.
    val forced = info?.forced == true

    Dialog(
        onDismissRequest = { UpdateCenter.close() },
        properties = DialogProperties(dismissOnBackPress = !forced, dismissOnClickOutside = !forced, usePlatformDefaultWidth = false),
    ) {
        // Order matters here: the first padding is the margin from the screen edges, clip and
        // background paint the panel, and the last padding is the inner spacing.
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(colors.panel)
                .padding(24.dp),
        ) {
            if (info == null) {
                // 未拿到版本详情：检查中、已是最新、或检查失败
                val (title, body) = when {
                    phase == UpdateCenter.Phase.Checking -> "检查更新" to "正在检查更新…"
                    phase is UpdateCenter.Phase.UpToDate -> "已是最新版本" to "当前版本 v${phase.version}"
                    phase is UpdateCenter.Phase.Error -> "检查更新失败" to phase.message
                    else -> "检查更新" to ""
                }
                Text(title, color = colors.text, fontWeight = FontWeight.W600, style = type.title)
                Spacer(Modifier.height(8.dp))
                Text(body, color = if (phase is UpdateCenter.Phase.Error) colors.danger else colors.muted, style = type.secondary)
                if (phase == UpdateCenter.Phase.Checking) {
                    Spacer(Modifier.height(16.dp))
                    // The bar is indeterminate because the checking phase carries no progress
                    // value.
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(2.dp), color = colors.text, trackColor = colors.border)
                }
                Spacer(Modifier.height(24.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // While Checking, no button is shown, so the user can leave only by back press
                    // or an outside tap, which both call close.
                    when {
                        phase is UpdateCenter.Phase.Error -> {
                            GhostAction("关闭", onClick = { UpdateCenter.close() })
                            Spacer(Modifier.width(8.dp))
                            // Retry starts a new check directly from the dialog instead of closing
                            // it.
                            InkPill("重试", onClick = { UpdateCenter.check(graph, true) })
                        }
                        phase != UpdateCenter.Phase.Checking -> InkPill("好", onClick = { UpdateCenter.close() })
                    }
                }
                // This skips the release-detail layout below, which needs a non-null info.
                return@Column
            }

            // 顶部：强制更新提示 + 标题 + 元信息
            if (forced) {
                Text("需要更新", color = colors.muted, style = type.caption)
                Spacer(Modifier.height(4.dp))
                Text("Parley ${info.latestVersion}", color = colors.text, fontWeight = FontWeight.W600, style = type.title)
                Spacer(Modifier.height(6.dp))
                // shortDate and size may be null and are then left out, so the line shrinks to
                // just "当前 v1.2.0" when both are missing.
                val meta = buildList {
                    add("当前 v${info.currentVersion}")
                    AppUpdater.shortDate(info.publishedAt)?.let { add(it) }
                    info.size?.let { add(AppUpdater.humanSize(it)) }
                }.joinToString("  ·  ")
                Text(meta, color = colors.muted, style = type.caption)
                Spacer(Modifier.height(14.dp))
                Text("当前版本已停止支持，请更新后继续使用", color = colors.text, fontWeight = FontWeight.W500, style = type.secondary)
            } else {
                Text("发现新版本", color = colors.muted, style = type.caption)
                Spacer(Modifier.height(4.dp))
                Text("Parley ${info.latestVersion}", color = colors.text, fontWeight = FontWeight.W600, style = type.title)
                Spacer(Modifier.height(6.dp))
                val meta = buildList {
                    add("当前 v${info.currentVersion}")
                    AppUpdater.shortDate(info.publishedAt)?.let { add(it) }
                    info.size?.let { add(AppUpdater.humanSize(it)) }
                }.joinToString("  ·  ")
                Text(meta, color = colors.muted, style = type.caption)
            }

            // 更新日志：可滚动的一段文字，按行简单高亮
            Spacer(Modifier.height(18.dp))
            Hairline()
            Column(
                modifier = Modifier
                    .heightIn(max = 300.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 14.dp),
            ) {
                if (info.changelog.isBlank()) {
                    Text("这个版本没有填写更新日志。", color = colors.muted, style = type.secondary)
                } else {
                    ChangelogText(info.changelog)
                }
            }
            Hairline()

            Spacer(Modifier.height(18.dp))

            // 状态区
            when (phase) {
                is UpdateCenter.Phase.Downloading -> {
                    // A negative progress means the total size is unknown. For example, 0.437f
                    // gives "  43%" because toInt truncates, while -1f gives no percentage and an
                    // indeterminate bar.
                    val pct = if (phase.progress >= 0f) "  ${(phase.progress * 100).toInt()}%" else ""
                    Text("正在下载$pct", color = colors.muted, style = type.caption)
                    Spacer(Modifier.height(8.dp))
                    val barMod = Modifier.fillMaxWidth().height(3.dp).clip(CircleShape)
                    // The empty drawStopIndicator suppresses the dot Material draws at the end of
                    // a determinate track.
                    if (phase.progress >= 0f) LinearProgressIndicator(progress = { phase.progress }, modifier = barMod, color = colors.text, trackColor = colors.border, drawStopIndicator = {})
                    else LinearProgressIndicator(modifier = barMod, color = colors.text, trackColor = colors.border)
                    Spacer(Modifier.height(18.dp))
                }
                is UpdateCenter.Phase.Available -> Unit
                is UpdateCenter.Phase.Ready -> {
                    // Shown while the install is blocked on the system's install-unknown-apps
                    // permission. The resume observer in UpdateHost is what lets UpdateCenter
                    // continue afterwards.
                    if (phase.waitingPermission) {
                        Text("请在系统设置里允许 Parley 安装应用，回来后会自动继续。", color = colors.muted, style = type.caption)
                        Spacer(Modifier.height(14.dp))
                    }
                }
                is UpdateCenter.Phase.Error -> {
                    Text(phase.message, color = colors.danger, style = type.caption)
                    Spacer(Modifier.height(14.dp))
                }
                else -> Unit
            }

            // 底部操作
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                val downloading = phase is UpdateCenter.Phase.Downloading
                // "Later" is hidden for forced updates, so they can never be postponed. It is also
                // hidden during a download, when only the disabled pill remains.
                if (!forced && !downloading) {
                    GhostAction("稍后", onClick = { UpdateCenter.later(context) })
                    Spacer(Modifier.width(8.dp))
                }
                // An Error that reaches this point still has release info, so it offers a
                // re-download rather than a re-check. Info-less errors were handled in the early
                // branch.
                when (phase) {
                    is UpdateCenter.Phase.Available -> InkPill("下载并安装", onClick = { UpdateCenter.download(graph) })
                    is UpdateCenter.Phase.Downloading -> InkPill("下载中…", enabled = false, onClick = {})
                    is UpdateCenter.Phase.Ready -> InkPill("安装", onClick = { UpdateCenter.install(context) })
                    is UpdateCenter.Phase.Error -> InkPill("重新下载", onClick = { UpdateCenter.download(graph) })
                    else -> Unit
                }
            }
        }
    }
}

/**
 * 更新日志渲染：按行轻量处理——行首 `-`/`*`/`•` 改成圆点条目，其余行去掉行首的 `#` 和空格后原样显示。
 */
@Composable
fun ChangelogText(text: String, modifier: Modifier = Modifier) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Trailing spaces are trimmed and blank lines dropped, so empty lines add no extra gaps
        // beyond the 6dp spacing.
        text.lines().map { it.trimEnd() }.filter { it.isNotBlank() }.forEach { line ->
            val t = line.trimStart()
            when {
                // A marker counts only when a space follows it, so "-x" or "**bold**" falls
                // through to the plain branch. drop(2) removes the marker and its space: "  - Fix
                // crash" becomes "Fix crash".
                t.startsWith("- ") || t.startsWith("* ") || t.startsWith("• ") -> Row(verticalAlignment = Alignment.Top) {
                    Box(Modifier.padding(top = 8.dp, end = 10.dp).size(4.dp).clip(CircleShape).background(colors.muted))
                    Text(t.drop(2).trim(), color = colors.text, style = type.secondary)
                }
                else -> Text(t.trimStart('#', ' '), color = colors.muted, style = type.secondary)
            }
        }
    }
}

@Composable
private fun Hairline() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(KcTheme.colors.border))
}

/** 项目墨点主按钮 */
@Composable
private fun InkPill(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    val colors = KcTheme.colors
    // Passing indication = null disables the ripple. The remembered source keeps one interaction
    // state per pill across recompositions.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .clip(CircleShape)
            .background(if (enabled) colors.text else colors.text.copy(alpha = 0.35f))
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Inverted colours: panel-coloured text on a text-coloured pill.
        Text(text, color = colors.panel, fontWeight = FontWeight.W600, style = KcTheme.type.secondary, softWrap = false, maxLines = 1)
    }
}

/** 次级文字按钮 */
@Composable
private fun GhostAction(text: String, onClick: () -> Unit) {
    val colors = KcTheme.colors
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .clip(CircleShape)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = colors.muted, fontWeight = FontWeight.W500, style = KcTheme.type.secondary, softWrap = false, maxLines = 1)
    }
}

/** 更新历史页：列出历史版本及日志。 */
@Composable
fun ChangelogPage(graph: AppGraph) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // null means the history has not loaded yet, which keeps it separate from an empty list.
    var releases by remember { mutableStateOf<List<AppUpdater.Release>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // Any failure is turned into display text by userMessage, and releases stays null.
        runCatching { AppUpdater.history(graph.api) }
            .onSuccess { releases = it }
            .onFailure { error = userMessage(it) }
    }
    // A local val lets the null and empty checks smart-cast, which the delegated var does not
    // allow.
    val list = releases
    when {
        // error is checked first because releases stays null after a failure; otherwise the page
        // would stay on loading.
        error != null -> CenterText(error ?: "")
        list == null -> CenterText("正在加载…")
        list.isEmpty() -> CenterText("还没有发布过版本")
        else -> Column(
            modifier = Modifier.fillMaxWidth().background(colors.chat).verticalScroll(rememberScrollState()).navigationBarsPadding().padding(vertical = 8.dp),
        ) {
            list.forEachIndexed { index, release ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("v${release.version}", color = colors.text, fontWeight = FontWeight.W600, style = type.rowTitle)
                        // A compare result of 0 marks the release matching the installed version
                        // with a badge.
                        if (AppUpdater.compare(release.version, AppUpdater.currentVersion) == 0) {
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "当前版本",
                                modifier = Modifier.clip(CircleShape).background(colors.panelMuted).padding(horizontal = 8.dp, vertical = 2.dp),
                                color = colors.muted,
                                style = type.caption,
                            )
                        }
                    }
                    // listOfNotNull drops a missing date or size. If both are missing, the meta
                    // row and its spacer are skipped.
                    val meta = listOfNotNull(
                        AppUpdater.shortDate(release.publishedAt),
                        release.size?.let { AppUpdater.humanSize(it) },
                    )
                    if (meta.isNotEmpty()) {
                        Spacer(Modifier.height(2.dp))
                        Text(meta.joinToString("  ·  "), color = colors.muted, style = type.caption)
                    }
                    Spacer(Modifier.height(10.dp))
                    if (release.changelog.isBlank()) Text("没有填写更新日志。", color = colors.muted, style = type.secondary)
                    else ChangelogText(release.changelog)
                }
                // Dividers go only between entries, so none follows the last one.
                if (index < list.lastIndex) Box(Modifier.padding(horizontal = 20.dp).fillMaxWidth().height(1.dp).background(colors.border))
            }
        }
    }
}

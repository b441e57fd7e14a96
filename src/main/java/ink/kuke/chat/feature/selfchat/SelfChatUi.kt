/*
 * Compose UI for the self-chat conversation: the device avatar, the file-transfer message card,
 * the action sheet that opens from a card, and the "我的电脑" info page with its temporary file list.
 * The card and the sheet both build their key with SelfTransfers.downloadKey(meta.id). Each calls
 * FileDownloads.refresh once per key, then reads FileDownloads.states[key] to choose between
 * downloaded, downloading, expired and remaining-time text. Expiry is checked against a clock that
 * ticks every 30 seconds, so labels age without new data. On the info page, settings changes go
 * through selfInfoPagePatch, and the file list is re-fetched whenever the retry counter changes.
 */
package ink.kuke.chat.feature.selfchat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.appearance.AvatarShape
import ink.kuke.chat.feature.appearance.LocalAppearance
import ink.kuke.chat.feature.chat.KcSheet
import ink.kuke.chat.feature.chat.KcSwitch
import ink.kuke.chat.feature.chat.LocalMessageLongPress
import ink.kuke.chat.feature.chat.SheetRow
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupfiles.FileDownload
import ink.kuke.chat.feature.groupfiles.FileDownloadStatus
import ink.kuke.chat.feature.groupfiles.FileDownloads
import ink.kuke.chat.feature.groupfiles.KcProgressBar
import ink.kuke.chat.feature.groupfiles.fileIcon
import ink.kuke.chat.feature.groupfiles.ratio
import ink.kuke.chat.feature.groupplus.formatBytes
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.coroutines.CoroutineScope
import android.content.Context
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Used as the monitor icon's content description, so accessibility services read the same name the
 * page shows.
 */
private const val SELF_PEER = "我的电脑"

/** 「我的电脑」的设备头像：沿用全局头像形状设置。 */
@Composable
fun DeviceAvatar(
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val colors = KcTheme.colors
    val shapeMode = LocalAppearance.current.avatarShape
    // Only AvatarShape.Rounded gives a rounded square, with a radius of 28% of the size (64.dp →
    // about 17.9.dp); every other mode falls back to a circle.
    val shape = if (shapeMode == AvatarShape.Rounded) RoundedCornerShape(size * 0.28f) else CircleShape
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(colors.panelMuted)
            .border(1.dp, colors.border, shape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 46% of the avatar, e.g. 64.dp → about 29.4.dp, leaving a margin inside the
        // border.
        KcIcon(KcIcons.monitor, colors.text, size = size * 0.46f, contentDescription = SELF_PEER)
    }
}

/** 超长名/路径中间省略：保留头部与扩展名，文件长名字两端都要看得见。 */
fun middleEllipsis(name: String, max: Int = 26): String {
    // Length is counted in UTF-16 chars, so a name of exactly max chars comes back untouched.
    if (name.length <= max) return name
    // The tail gets about 42% of the budget so the extension survives, and one char is reserved
    // for "…"; with max 26, tail = 10 and head = 26 - 10 - 1 = 15, giving 15 + 1 + 10 = 26 chars.
    val tail = (max * 0.42f).toInt().coerceAtLeast(6)
    val head = (max - tail - 1).coerceAtLeast(4)
    return name.take(head) + "…" + name.takeLast(tail)
}

/** 「N 小时后过期」这类相对文案。 */
fun expiryLabel(meta: TransferMeta, now: Instant = Instant.now()): String {
    // Expiry is checked first, so a past deadline never produces a negative count.
    if (meta.isExpired(now)) return "已过期"
    // Without an expiresInstant, a fixed validity text is shown instead of a countdown.
    val original = meta.expiresInstant ?: return "24 小时内有效"
    val left = Duration.between(now, original)
    // Hours are truncated, so 90 minutes left reads as 1 hour; below an hour minutes are shown,
    // floored to 1 so the final seconds never read 0.
    return if (left.toHours() >= 1) "${left.toHours()} 小时后过期"
    else "${maxOf(left.toMinutes(), 1L)} 分钟后过期"
}

/** 每 30 秒刷新一次的当前时间，用来更新过期文案。 */
@Composable
private fun rememberTickingNow(): Instant {
    // The producer coroutine lives as long as the calling composable and is cancelled when it
    // leaves; each caller gets its own ticker, so every card and list row keeps a separate clock.
    val now by produceState(Instant.now()) {
        while (true) {
            delay(30_000)
            value = Instant.now()
        }
    }
    return now
}

/** 「我的电脑」对话里的文件消息卡片：显示文件名、大小、下载进度与过期状态。 */
@Composable
fun TransferCard(
    meta: TransferMeta,
    onClick: () -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val ctx = LocalContext.current
    val now = rememberTickingNow()
    // Because now ticks, a card greys out within about 30 seconds of its deadline, with no new
    // message data.
    val expired = meta.isExpired(now)
    val key = SelfTransfers.downloadKey(meta.id)
    // Keyed on the download key, so the refresh runs when the card first appears and again only if
    // meta.id changes, not on every tick.
    LaunchedEffect(key) {
        FileDownloads.refresh(ctx, key)
    }
    // A missing entry gives null, which falls through to the expired or remaining-time branches
    // below.
    val state = FileDownloads.states[key]
    val shape = RoundedCornerShape(14.dp)
    // An expired card loses its shadow to look inactive; a long press uses the message long-press
    // handler from the composition local, while a tap goes to onClick.
    Column(
        modifier = Modifier
            .widthIn(min = 228.dp, max = 272.dp)
            .shadow(if (expired) 0.dp else 1.dp, shape)
            .background(colors.panel, shape)
            .border(1.dp, colors.border, shape)
            .clip(shape)
            .combinedClickable(onLongClick = LocalMessageLongPress.current, onClick = onClick)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (expired) colors.panelMuted else colors.text.copy(alpha = 0.06f)),
                contentAlignment = Alignment.Center,
            ) {
                KcIcon(
                    fileIcon(meta.name, meta.contentType),
                    if (expired) colors.subtle else colors.text,
                    size = 22.dp,
                )
            }
            Column(
                modifier = Modifier
                    .padding(start = 11.dp)
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    middleEllipsis(meta.name),
                    style = type.rowTitle.copy(fontWeight = FontWeight.W600),
                    color = if (expired) colors.subtle else colors.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Order matters: Done is tested before expired, so a file fetched before its
                // deadline still reads as downloaded. A running download with a known ratio shows
                // a truncated percent (0.375 → 37%); an unknown ratio shows the bare text.
                val tail = when {
                    state is FileDownload.Done -> "已下载"
                    expired -> "已过期"
                    state is FileDownload.Running ->
                        ratio(state, meta.size)?.let { "下载中 ${(it * 100).toInt()}%" } ?: "下载中"
                    else -> expiryLabel(meta, now)
                }
                // The caption dims only when the file is expired and not downloaded, matching the
                // Done-first order of tail.
                Text(
                    "${formatBytes(meta.size)} · $tail",
                    style = type.caption,
                    color = if (expired && state !is FileDownload.Done) colors.subtle else colors.muted,
                    maxLines = 1,
                )
            }
        }
        // 下载中时在卡片底部显示进度。
        if (state is FileDownload.Running && !expired) {
            KcProgressBar(
                ratio(state, meta.size),
                Modifier.padding(top = 10.dp),
                3.dp,
            )
        }
    }
}

/** 点文件卡片后的操作面板：打开 / 保存到下载。 */
@Composable
fun TransferSheet(
    graph: AppGraph,
    conversationId: Long,
    meta: TransferMeta,
    onDismiss: () -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val ctx = LocalContext.current
    // This uses the same key as TransferCard, so the sheet and the card behind it read the same
    // download entry.
    val key = SelfTransfers.downloadKey(meta.id)
    // 进入 sheet 时刷新下载状态。
    LaunchedEffect(key) {
        FileDownloads.refresh(ctx, key)
    }
    val state = FileDownloads.states[key]
    val now = rememberTickingNow()
    val expired = meta.isExpired(now)
    // Sheet titles allow 30 chars before middle-ellipsis, more than the card's default of 26.
    KcSheet(onDismiss, middleEllipsis(meta.name, 30)) {
        Text(
            "${formatBytes(meta.size)} · ${expiryLabel(meta, now)}",
            style = type.caption,
            color = if (expired) colors.subtle else colors.muted,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 6.dp),
        )
        // FileDownloadStatus is handed the key and the size, so this row follows the same download
        // entry as the actions below.
        FileDownloadStatus(
            key,
            meta.size,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 4.dp, bottom = 10.dp),
        )
        // 过期只禁用下载，已经下载好的仍可打开/保存。
        val done = state as? FileDownload.Done
        if (expired && done == null) {
            Text(
                "临时文件只保存 24 小时，这个文件已经过期，不能再下载了。",
                style = type.secondary,
                color = colors.muted,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
        } else {
            // In the download branch onDismiss is not called, so the sheet stays up and its status
            // row can show progress; the trailing hint appears only while a download is running.
            SheetRow("打开", {
                // 已下好就直接打开；没下好才下载，下完再打开。
                if (done != null) {
                    FileDownloads.open(ctx, done, meta.name)
                    onDismiss()
                } else {
                    SelfTransfers.download(graph, ctx, conversationId, meta, true)
                }
            }, KcIcons.external, if (state is FileDownload.Running) "下完自动打开" else null)
            // Saving passes false as the last argument, where opening passes true. The trailing
            // label shows saved once Done and downloading while Running.
            SheetRow("保存到下载", {
                SelfTransfers.download(graph, ctx, conversationId, meta, false)
            }, KcIcons.download, when (state) {
                is FileDownload.Done -> "已保存"
                is FileDownload.Running -> "下载中"
                else -> null
            })
        }
        // Bottom spacing so the last row does not touch the sheet edge.
        Box(Modifier.height(8.dp))
    }
}

// ---------------------------------------------------------------------------
// 设置页
// ---------------------------------------------------------------------------

/** 「我的电脑」资料/设置页：名称+简介、消息设置、查找与清空聊天记录、临时文件列表。 */
@Composable
fun SelfInfoPage(
    graph: AppGraph,
    conversationId: Long,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onClear: () -> Unit,
    onOpenTransfer: (TransferMeta) -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The system back gesture is routed to the same onBack as the page's back button.
    BackHandler(onBack = onBack)
    val items by graph.conversations.items.collectAsStateWithLifecycle()
    // If the conversation is not in the collected list, conv is null, and the reminder switch
    // below reads as on.
    val conv = items.firstOrNull { it.id == conversationId }

    // Seeding from SelfTransfers.lastList lets earlier rows show at once while the fresh fetch
    // runs.
    var list by remember { mutableStateOf(SelfTransfers.lastList) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    // attempt 变化时重新拉取临时文件清单（用于重试）。
    LaunchedEffect(attempt) {
        loadError = null
        runCatching { SelfTransfers.list(graph, conversationId) }
            .onSuccess { list = it }
            .onFailure { loadError = it.userMessage() }
    }
    // Every patch runs in this page's coroutine scope, so a request still in flight is cancelled
    // when the page leaves composition.
    fun patch(body: JsonObject) = scope.selfInfoPagePatch(graph, conversationId, ctx, body)

    KcPage("我的电脑", onBack) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
        ) {
            // 顶部：头像 + 名称 + 简介
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 28.dp, bottom = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                DeviceAvatar(64.dp)
                Text("我的电脑", style = type.title, color = colors.text, modifier = Modifier.padding(top = 12.dp))
                Text(
                    "在自己的手机和电脑之间传消息和文件。\n只有你自己看得到；文件 24 小时后过期，过期后不能下载。",
                    style = type.secondary,
                    color = colors.muted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(start = 32.dp, top = 6.dp, end = 32.dp),
                )
            }
            // 「消息提醒」开关 → 会话的免打扰设置（与 [SelfInfoPageToggles] 同一对字段）
            Group {
                // The switch has no local state. It only changes once the patch succeeds and the
                // refreshed conversation carries a new quiet value; a failed patch leaves it where
                // it was.
                ToggleRow(
                    "消息提醒",
                    checked = conv?.quiet != true,
                    onChange = { on ->
                        patch(buildJsonObject {
                            // Turning reminders off sends "silent" together with do_not_disturb =
                            // true, and turning them on sends the reverse, in a single request.
                            put("message_setting", if (on) "notify" else "silent")
                            put("do_not_disturb", !on)
                        })
                    },
                )
            }
            // 聊天记录
            Group {
                Text(
                    "查找聊天记录",
                    style = KcTheme.type.rowTitle,
                    color = KcTheme.colors.text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onSearch)
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                )
            }
            SectionTitle("临时文件")
            Group {
                // The quota row appears only after some list exists, cached or fetched; until then
                // the group may hold only the error line.
                list?.let { l -> QuotaRow(l) }
                val err = loadError
                if (err != null) {
                    Divider()
                    Text(
                        "$err · 点击重试",
                        style = type.caption,
                        color = colors.muted,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { attempt++ }
                            .padding(horizontal = 20.dp, vertical = 10.dp),
                    )
                }
                val rows = list?.items.orEmpty()
                for (item in rows) {
                    Divider()
                    // The row click converts the item with meta(), so the caller gets the same
                    // TransferMeta type the chat cards use.
                    TransferListRow(item) { onOpenTransfer(item.meta()) }
                }
            }
            // 清空聊天记录（危险动作）
            Group {
                Text(
                    "清空聊天记录",
                    style = KcTheme.type.rowTitle,
                    color = KcTheme.colors.danger,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onClear)
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                )
            }
            Text(
                "清空聊天记录只是不再显示这些记录，已发出的文件照常保留到过期；撤回文件消息会立刻删除文件。",
                style = type.caption,
                color = colors.subtle,
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 4.dp),
            )
        }
    }
}

@Composable
private fun Group(content: @Composable () -> Unit) {
    val colors = KcTheme.colors
    Column(
        Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.panel),
    ) { content() }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        style = KcTheme.type.caption.copy(fontWeight = FontWeight.W600),
        color = KcTheme.colors.subtle,
        modifier = Modifier.padding(start = 28.dp, top = 14.dp, bottom = 2.dp),
    )
}

@Composable
internal fun Divider() =
    Box(Modifier.padding(start = 20.dp).fillMaxWidth().height(1.dp).background(KcTheme.colors.border))

@Composable
internal fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The minimum height of 52.dp keeps the row a steady size; the label takes all width left over
    // so the switch sits at the end.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = KcTheme.type.rowTitle, color = KcTheme.colors.text, modifier = Modifier.weight(1f))
        KcSwitch(checked, onChange)
    }
}

@Composable
internal fun QuotaRow(list: TransferList) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("已用 ${formatBytes(list.usedBytes)}", style = type.rowTitle, color = colors.text, modifier = Modifier.weight(1f))
            // With a quota of zero or less, only the used amount is shown, with no total and no
            // bar, which also avoids dividing by zero below.
            if (list.quotaBytes > 0) {
                Text("共 ${formatBytes(list.quotaBytes)}", style = type.caption, color = colors.muted)
            }
        }
        if (list.quotaBytes > 0) {
            // The ratio is clamped, so usage above quota shows a full bar; e.g. 300 of 1000 bytes
            // gives 0.3.
            KcProgressBar(
                (list.usedBytes.toFloat() / list.quotaBytes).coerceIn(0f, 1f),
                Modifier.padding(top = 10.dp),
                4.dp,
            )
        }
        Text(
            "单个文件最大 ${formatBytes(list.maxFileBytes)} · ${list.ttlHours} 小时后自动过期",
            style = type.caption,
            color = colors.subtle,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

@Composable
internal fun TransferListRow(item: TransferItem, onClick: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val meta = item.meta()
    // Each row ticks on its own, so remaining times in a long list refresh independently.
    val now = rememberTickingNow()
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.text.copy(alpha = 0.06f)),
            contentAlignment = Alignment.Center,
        ) {
            KcIcon(fileIcon(item.name, item.contentType), colors.text, size = 19.dp)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(middleEllipsis(item.name, 30), style = type.rowTitle, color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // "android" and "ios" map to phone, any other non-null value to computer, and null
            // drops the source part entirely.
            val device = when (item.device) {
                "android", "ios" -> "手机"
                null -> null
                else -> "电脑"
            }
            Text(
                listOfNotNull(formatBytes(item.size), device?.let { "来自$it" }, expiryLabel(meta, now)).joinToString(" · "),
                style = type.caption,
                color = colors.muted,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(8.dp))
        KcIcon(KcIcons.chevron, colors.subtle, size = 16.dp)
    }
}

/** 改「我的电脑」会话的个人设置（置顶、免打扰…）；成功后刷新会话列表，失败时提示。 */
internal fun CoroutineScope.selfInfoPagePatch(graph: AppGraph, conversationId: Long, context: Context, body: JsonObject) {
    // The request is launched in the caller's scope. Success refreshes the conversation list,
    // which is how the page's switch picks up the new quiet value; failure shows the error as a
    // toast and changes nothing locally.
    launch {
        runCatching { graph.api.patch("/conversations/$conversationId/members/me/settings", body) }
            .onSuccess { graph.conversations.refresh() }
            .onFailure { toast(context, it.userMessage()) }
    }
}

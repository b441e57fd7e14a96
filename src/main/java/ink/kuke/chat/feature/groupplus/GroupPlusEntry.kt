/*
 * Renders the group-upgrade card on the group info page for one conversation. The card first shows
 * the `PlusInfo` held in a per-conversation screen-cache slot, then fetches fresh data through
 * `GroupPlusApi`. It fetches again whenever a realtime upgrade or file event for this conversation
 * bumps a counter. A 404 swaps the whole card for a static placeholder; any other failure keeps
 * whatever is already shown. From the loaded info it works out the effective tier, permanence,
 * days left and a members-full flag, and these choose the text and colours of the upgrade row,
 * usage row, full warning and files row.
 */
package ink.kuke.chat.feature.groupplus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.feature.chat.fullTime
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

import java.time.Duration
import java.time.Instant

import kotlinx.serialization.json.JsonPrimitive

/**
 * 群信息页的「群升级」入口。
 *
 * 显示当前生效形态、到期状态、群成员用量，以及群文件入口。
 *
 * [canManage] 为真且非永久时显示「去升级」/「续费 / 升级」，否则显示「查看权益」。
 *
 * [onOpen] 打开群升级页。[onOpenFiles] 打开群文件页。
 */
@Composable
fun GroupPlusEntry(
    graph: AppGraph,
    conversationId: Long,
    canManage: Boolean,
    onOpen: () -> Unit,
    onOpenFiles: () -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val api = remember(graph) { GroupPlusApi(graph) }
    // The slot key includes `conversationId`, so each group has its own cached value, and
    // switching conversation makes `remember` build a new slot.
    val cache = remember(graph, conversationId) { graph.screenCache.slot<PlusInfo>("groupplus.info.$conversationId") }
    // Starting from the cached value lets the card appear before the network returns; with an
    // empty cache nothing is drawn until the first successful load.
    var info by remember { mutableStateOf(cache.get()) }
    // Only used as a key of the fetch effect below; incrementing it cancels that effect and runs
    // the fetch again.
    var tick by remember { mutableStateOf(0) }
    var unavailable by remember { mutableStateOf(false) }

    LaunchedEffect(conversationId, tick) {
        // `runCatching` catches every throwable, including cancellation of this effect; only an
        // `ApiException` with status 404 changes state, and everything else leaves `info`
        // untouched.
        runCatching { api.info(conversationId) }
            .onSuccess { resp ->
                info = resp
                // Stored so the next time this card is composed for the group it starts from this
                // response instead of blank.
                cache.put(resp)
                // Cleared so a group that earlier got 404 shows the real card once a later fetch
                // succeeds.
                unavailable = false
            }
            .onFailure { e ->
                if (e is ApiException && e.status == 404) {
                    unavailable = true
                    // Also drops the shown info, so the card stays hidden after a 404 until a
                    // fetch succeeds again.
                    info = null
                }
                // 其他错误：保留现有缓存
            }
    }

    // 本群的群升级 / 群文件实时事件触发重新加载。
    LaunchedEffect(conversationId) {
        // The collection lasts as long as this composable stays composed with the same
        // `conversationId`, and is cancelled and restarted when the id changes.
        graph.realtime.events.collect { event ->
            val cid = (event.data["conversation_id"] as? JsonPrimitive)?.content?.toLongOrNull()
            if (cid == conversationId && (event.type == "group.plus.updated" || event.type == "group.file.updated")) {
                // Any matching event bumps `tick`, which restarts the fetch effect above.
                tick++
            }
        }
    }

    // The placeholder wins over any info still held in state.
    if (unavailable) {
        // 接口返回 404：显示占位。
        PlusEntryUnavailable()
        return
    }
    // Nothing is rendered until some info exists, from the cache or a successful fetch.
    val current = info ?: return

    // The rest of the card compares this result only against "free" and "max".
    val effective = PlusTiers.effective(current.tier, current.expiresAt)
    val isPermanent = PlusTiers.isPermanent(effective, current.expiresAt, current.permanent)
    val expiresAt = parseInstant(current.expiresAt)
    // Null for permanent groups or an unparsable expiry. Otherwise this is ceiling division of the
    // seconds left: 1 s gives 1 day, 86400 s gives 1, 86401 s gives 2. Past expiry, truncation
    // toward zero gives 0 for up to one day late and negative values after that.
    val daysLeft = when {
        isPermanent -> null
        expiresAt == null -> null
        else -> {
            val seconds = Duration.between(Instant.now(), expiresAt).seconds
            ((seconds + 86399) / 86400)
        }
    }
    // Drives the full warning below and the warn colour of the member count.
    val full = current.limits.membersFull(current.usage.memberCount)
    val tierSoft = plusInk()

    // 卡片：升级行、用量行、满员提示、群文件行。
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.panel),
    ) {
        // 升级行：点击打开群升级页。
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpen)
                .padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            // The max tier gets a solid ink tile with a crown; every other tier gets a light wash
            // with the sparkles icon.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (effective == "max") tierSoft.ink else tierSoft.wash2),
                contentAlignment = Alignment.Center,
            ) {
                if (effective == "max") {
                    CrownMark(tierSoft.onInk, 17.dp)
                } else {
                    KcIcon(KcIcons.sparkles, tierSoft.ink, size = 18.dp)
                }
            }
            Column(
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // 标题 + 生效形态标签
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "群升级",
                        color = colors.text,
                        style = type.rowTitle,
                    )
                    PlusTierTag(effective, Modifier.padding(start = 8.dp))
                }

                // 状态摘要：免费时显示群成员用量，否则显示到期信息。
                val statusText = when {
                    // Free groups show member usage plus an upsell, since there is no expiry to
                    // report.
                    effective == "free" -> "群成员 ${current.limits.memberText(current.usage.memberCount)} · 升级获得更大群与群文件"
                    isPermanent -> "永久 · 不会到期"
                    expiresAt != null -> {
                        // `expiresAt` parsed here, so the raw string is non-null and `orEmpty`
                        // only satisfies the type.
                        val prefix = fullTime(current.expiresAt.orEmpty())
                        // The remaining-days suffix appears only within three days of expiry;
                        // clamping shows an already-passed expiry, such as -1, as 0.
                        val tail = if (daysLeft != null && daysLeft <= 3) "（剩 ${daysLeft.coerceAtLeast(0)} 天）" else ""
                        "$prefix 到期$tail"
                    }
                    else -> "生效中"
                }
                val statusCol = when {
                    effective == "free" -> colors.muted
                    // Same three-day threshold as the suffix; permanent groups have null
                    // `daysLeft` and never turn warn.
                    daysLeft != null && daysLeft <= 3 -> colors.warn
                    else -> colors.muted
                }
                Text(
                    statusText,
                    color = statusCol,
                    style = type.caption,
                )
            }

            // 可管理且非永久时提示升级 / 续费，否则仅查看权益。
            val canContinue = canManage && !isPermanent
            val actionText = when {
                canContinue -> if (effective == "free") "去升级" else "续费 / 升级"
                else -> "查看权益"
            }
            Text(
                actionText,
                color = colors.accent,
                fontWeight = FontWeight.W600,
                style = type.secondary,
            )
            KcIcon(KcIcons.chevron, colors.subtle, size = 18.dp)
        }

        // Free groups already show member usage in the status line, so this row is only for paid
        // tiers.
        if (effective != "free") {
            // The 62 dp inset is 16 dp row padding + 34 dp icon tile + 12 dp gap, so the divider
            // starts under the text column.
            Box(Modifier.fillMaxWidth().padding(start = 62.dp).height(1.dp).background(colors.border))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                Text(
                    "群成员 ${current.limits.memberText(current.usage.memberCount)}",
                    modifier = Modifier.weight(1f),
                    color = if (full) colors.warn else colors.muted,
                    style = type.caption,
                )
                Text(
                    "云端保留 ${current.limits.messageLimit} 条消息",
                    color = colors.muted,
                    style = type.caption,
                )
            }
        }

        if (full) {
            // Managers are told upgrading fixes it; other members are told to ask the owner or an
            // admin.
            Text(
                if (canManage) "群人数已达上限，升级后可以容纳更多成员。" else "群人数已达上限，请群主或管理员升级后再邀请新成员。",
                modifier = Modifier.fillMaxWidth().padding(start = 62.dp, end = 16.dp, bottom = 10.dp),
                color = colors.warn,
                style = type.caption,
            )
        }

        // The files row is shown for every tier, including free.
        Box(Modifier.fillMaxWidth().padding(start = 62.dp).height(1.dp).background(colors.border))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenFiles)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.accent.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                KcIcon(KcIcons.folder, colors.accent, size = 19.dp)
            }
            Text(
                "群文件",
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                color = colors.text,
                style = type.rowTitle,
            )
            // Any state other than "active" or "grace", null included, shows the unlock hint.
            val fileText = when (current.files.state) {
                "active" -> {
                    // A null or non-positive quota is treated as having no quota and labelled as
                    // temporary files instead of a used/total figure.
                    val quota = current.files.quotaBytes?.takeIf { it > 0L }
                    if (quota != null) "${formatBytes(current.files.usedBytes)} / ${formatBytes(quota)}" else "临时文件"
                }
                "grace" -> "宽限期，只读"
                else -> "升级到 Pro 解锁"
            }
            Text(
                fileText,
                color = if (current.files.state == "grace") colors.warn else colors.muted,
                style = type.secondary,
            )
            KcIcon(KcIcons.chevron, colors.subtle, size = 18.dp)
        }
    }
}

/**
 * Shown only after the info request returns 404; it has no click handler, so neither the upgrade
 * page nor the files page can be opened from it.
 */
@Composable
private fun PlusEntryUnavailable() {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.panel)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.panelMuted),
            contentAlignment = Alignment.Center,
        ) {
            KcIcon(KcIcons.rocket, colors.subtle, size = 19.dp)
        }
        Column(
            modifier = Modifier.weight(1f).padding(start = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text("群升级 · 暂未开放", color = colors.muted, style = type.rowTitle)
            Text("更大的群与群文件即将上线，敬请期待", color = colors.subtle, style = type.caption)
        }
    }
}

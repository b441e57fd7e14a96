/*
 * Loads one bot's dashboard data and renders it as a scrollable page. BotDashboard is the decoded
 * payload. BotDashboardPage first shows whatever the bot's screen-cache slot holds, then fetches
 * fresh data in an effect and writes it back to that slot. It then chooses between an error block,
 * a loading text and the content. The content stacks Metric tiles, a trend card,
 * RatingDistribution bars and one InstallationLine card per installation. Retry works by bumping
 * reloadKey, which restarts the fetch.
 */
package ink.kuke.chat.feature.bots

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.tasks.CenterText
import ink.kuke.chat.feature.tasks.Card
import ink.kuke.chat.feature.tasks.ErrorBlock
import ink.kuke.chat.feature.tasks.SectionLabel
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.theme.KcTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import ink.kuke.chat.feature.tasks.Tag
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * Every field except bot has a default, so a payload that lacks metrics or any of the lists still
 * decodes, giving empty metrics or empty lists. The distribution is read from the JSON key
 * rating_distribution.
 */
@Serializable
data class BotDashboard(
    val bot: Bot,
    val metrics: BotMetrics = BotMetrics(),
    val trend: List<BotTrendPoint> = emptyList(),
    @SerialName("rating_distribution")
    val ratingDistribution: List<BotRatingBucket> = emptyList(),
    val installations: List<BotDashInstall> = emptyList(),
)

/**
 * 机器人仪表盘：指标、近期趋势、评分分布与接入的群聊。
 */
@Composable
fun BotDashboardPage(graph: AppGraph, bot: Bot, onBack: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val api = remember { BotApi(graph.api) }
    /**
     * The slot is keyed by graph and bot id, so each bot gets its own cache entry under
     * "bot.dashboard." followed by its id.
     */
    val cache = remember(graph, bot.id) {
        graph.screenCache.slot<BotDashboard>("bot.dashboard.${bot.id}")
    }
    var dashboard by remember { mutableStateOf(cache.get()) }
    var error by remember { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableIntStateOf(0) }

    /**
     * Reruns whenever bot.id or reloadKey changes. A success replaces the shown data and refreshes
     * the cache. A failure only records the message, so data already on screen stays as it is.
     */
    LaunchedEffect(bot.id, reloadKey) {
        error = null
        runCatching { api.dashboard(bot.id) }
            .onSuccess { dashboard = it; cache.put(it) }
            .onFailure { error = it.userMessage() }
    }

    KcPage(title = "${bot.name} · 仪表盘", onBack = onBack) {
        val data = dashboard
        // The error block shows only while there is no data. If cached data is present and the
        // refresh fails, the page keeps showing that data and the error text is not displayed.
        when {
            // Incrementing reloadKey changes the effect's key, which relaunches the fetch.
            data == null && error != null -> ErrorBlock(text = error!!, onRetry = { reloadKey++ })
            data == null -> CenterText("正在加载…")
            else -> {
                val m = data.metrics
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each tile gets weight 1, so the three tiles split the row width equally.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Metric("今日发送", m.todaySent, Modifier.weight(1f))
                        Metric("今日接收", m.todayReceived, Modifier.weight(1f))
                        Metric("接入群聊", m.installedGroups, Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Metric("累计发送", m.totalSent, Modifier.weight(1f))
                        Metric("累计接收", m.totalReceived, Modifier.weight(1f))
                        Metric("触达成员", m.membersReached, Modifier.weight(1f))
                    }

                    SectionLabel("近期趋势", hint = "发送 / 接收")
                    Card { BotDashboardTrendContent(data, type, colors)() }

                    SectionLabel(
                        "评分分布",
                        hint = m.ratingAverage?.let { "平均 ${ratingText(it)} · ${m.reviewCount} 条" },
                    )
                    Card { RatingDistribution(data.ratingDistribution, type, colors) }

                    SectionLabel("接入的群聊", hint = "${data.installations.size} 个")
                    // With no installations, this text is the only thing under the label, since
                    // the forEach below draws nothing.
                    if (data.installations.isEmpty()) {
                        Text("还没有群聊接入", color = colors.subtle, style = type.secondary)
                    }
                    data.installations.forEach { inst ->
                        Card { InstallationLine(inst, type, colors) }
                    }
                }
            }
        }
    }
}

@Composable
private fun Metric(label: String, value: Int, modifier: Modifier = Modifier) {
    val colors = KcTheme.colors
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.panel)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        Text(countText(value), style = KcTheme.type.number, color = colors.text)
        Text(label, style = KcTheme.type.caption, color = colors.muted)
    }
}

/** Bars per star, five to one, as a share of all reviews. */
@Composable
private fun RatingDistribution(buckets: List<BotRatingBucket>, type: KcType, colors: KcColors) {
    // The total is clamped to at least 1 so the bar fraction never divides by zero. An empty list
    // gives total 1 and every bar is drawn at zero width.
    val total = buckets.sumOf { it.count }.coerceAtLeast(1)
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (star in 5 downTo 1) {
            // Buckets with the same rating are summed together. Buckets rated outside 1 to 5 still
            // count toward the total but get no bar.
            val count = buckets.filter { it.rating == star }.sumOf { it.count }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$star 星", Modifier.width(36.dp), color = colors.muted, style = type.caption)
                Box(Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(4.dp)).background(colors.panelMuted)) {
                    // The bar fills count/total of the track. For example, 3 five-star reviews out
                    // of 4 give a bar 0.75 of the track width.
                    Box(Modifier.fillMaxHeight().fillMaxWidth(count.toFloat() / total).background(colors.star))
                }
                Text(countText(count), Modifier.padding(start = 8.dp).width(40.dp), color = colors.text, style = type.caption)
            }
        }
    }
}

/** One group the bot is in: its name and size, the messages each way, and whether it is on there. */
@Composable
private fun InstallationLine(inst: BotDashInstall, type: KcType, colors: KcColors) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A blank title falls back to a label built from the conversation id.
            Text(inst.title.ifBlank { "群聊 ${inst.conversationId}" }, color = colors.text, style = type.rowTitle, maxLines = 1)
            Text(
                "${inst.memberCount} 人 · 发送 ${countText(inst.sentMessages)} · 接收 ${countText(inst.receivedMessages)}",
                color = colors.muted,
                style = type.caption,
            )
        }
        // The tag is drawn only for installations that are disabled.
        if (!inst.enabled) Tag("已停用", colors.subtle)
    }
}

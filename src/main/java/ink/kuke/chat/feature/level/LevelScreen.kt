/*
 * Shows the signed-in account's level page. loadMyLevel fetches the level rules, the account's own
 * standing and a 30-day history in parallel, then bundles them into MyLevelData. LevelScreen runs
 * that load in a LaunchedEffect and switches between a loading indicator, an error view with
 * retry, and LevelBody. LevelBody builds a lazy list of cards from the small Card, Title, Line and
 * Stat helpers: the level hero with progress toward the next level, today's activity, recent days,
 * and the rules. A retry bumps a tick counter, and because the tick keys the effect, the load runs
 * again.
 */
package ink.kuke.chat.feature.level

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.ErrorState
import ink.kuke.chat.ui.components.KcLoading
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.RankingRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** 读取等级规则、自己的等级与近期每日记录。 */
internal suspend fun loadMyLevel(graph: AppGraph): MyLevelData = coroutineScope {
    // The three requests start together inside coroutineScope, so the function returns only after
    // all of them finish. If any request or decode throws, the other two are cancelled and the
    // exception reaches the caller, so a partial MyLevelData is never built.
    val rules = async { kcJson.decodeFromJsonElement(LevelRules.serializer(), graph.api.get("/levels/rules")) }
    val me = async { kcJson.decodeFromJsonElement(LevelMe.serializer(), graph.api.get("/levels/me")) }
    val history = async {
        // A bare array or one under "items".
        val el = graph.api.get("/levels/me/history?days=30")
        // The shape is tried in order: a bare array is used as is, then an object's "items" array,
        // then an empty array. Any other response shape therefore gives an empty history instead
        // of a decode error.
        val arr = el as? JsonArray ?: (el as? JsonObject)?.get("items") as? JsonArray ?: JsonArray(emptyList())
        kcJson.decodeFromJsonElement(ListSerializer(HistoryDay.serializer()), arr)
    }
    MyLevelData(rules.await(), me.await(), history.await())
}

/** 账号等级页：当前等级与升级进度、今日活跃、近期记录和规则说明。 */
@Composable
fun LevelScreen(graph: AppGraph) {
    val nav = LocalAppNav.current
    var data by remember { mutableStateOf<MyLevelData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The error view's retry bumps this counter. Because it is a key of the effect below, each
    // bump reruns the load.
    var tick by remember { mutableIntStateOf(0) }
    LaunchedEffect(graph, tick) {
        // Only the error is cleared here. An earlier data value is kept, and since the when below
        // checks data first, that data stays on screen.
        error = null
        runCatching { loadMyLevel(graph) }
            .onSuccess { data = it }
            .onFailure { error = userMessage(it) }
    }
    KcPage("账号等级", onBack = { nav.back() }) {
        val d = data
        val e = error
        // Loaded data takes precedence over an error. With neither set, the page shows the loading
        // indicator, which is also what the first composition shows.
        when {
            d != null -> LevelBody(d) { nav.go(RankingRoute) }
            e != null -> ErrorState(e, { tick++ }, Modifier.fillMaxSize())
            else -> KcLoading(Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun LevelBody(data: MyLevelData, onRanking: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val me = data.me
    val rules = data.rules
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The fixed item keys "hero", "today", "history" and "rules" let the list keep each card's
        // identity when the optional cards appear or disappear.
        item("hero") {
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Lv.${me.level}", color = colors.text, style = type.display, fontWeight = FontWeight.W700)
                    Spacer(Modifier.padding(start = 10.dp))
                    LevelIcons(me.level, size = 18.dp)
                }
                // A level of 0 gets no breakdown line under the icons.
                if (me.level > 0) {
                    Text(describeParts(splitLevel(me.level)), color = colors.muted, style = type.caption)
                }
                Spacer(Modifier.height(8.dp))
                Text("累计活跃 ${formatDays(me.activeDays)} 天", color = colors.text, style = type.body)
                val next = me.nextLevel
                val nextDays = me.nextLevelDays
                // Both next-level fields must be present and nextDays must exceed levelDays, which
                // keeps the progress divisor positive. Otherwise, at or above rules.maxLevel a
                // top-level note is shown, and below it nothing is shown at all.
                if (next != null && nextDays != null && nextDays > me.levelDays) {
                    // Progress within the current level: from the days this level needed to the
                    // days the next one needs.
                    val progress = ((me.activeDays - me.levelDays) / (nextDays - me.levelDays)).toFloat().coerceIn(0f, 1f)
                    Spacer(Modifier.height(8.dp))
                    // The inner bar's width is the clamped fraction of the track. With levelDays
                    // 30, nextDays 60 and activeDays 90 the ratio comes to 2, is clamped to 1, and
                    // fills the track; a negative ratio draws an empty bar.
                    Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(colors.panelMuted)) {
                        Box(Modifier.fillMaxWidth(progress).fillMaxHeight().clip(RoundedCornerShape(3.dp)).background(colors.accent))
                    }
                    Spacer(Modifier.height(4.dp))
                    // The server's daysToNext is used when present. Without it, the gap is
                    // nextDays minus activeDays floored at zero: nextDays 60 and activeDays 52
                    // give 8, while activeDays 65 gives 0 instead of a negative count.
                    Text(
                        "距 Lv.$next 还差 ${formatDays(me.daysToNext ?: (nextDays - me.activeDays).coerceAtLeast(0.0))} 天",
                        color = colors.muted,
                        style = type.caption,
                    )
                } else if (me.level >= rules.maxLevel) {
                    Text("已到最高等级", color = colors.muted, style = type.caption)
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Stat("排名", formatRank(me.rank))
                    Stat("连续活跃", "${me.streak} 天")
                    Stat("注册", "${me.registeredDays} 天")
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "查看排行榜",
                    modifier = Modifier.clickable(onClick = onRanking).padding(vertical = 4.dp),
                    color = colors.accent,
                    style = type.secondary,
                )
            }
        }
        // The today card is added only when the server sends today's data.
        me.today?.let { today ->
            item("today") {
                Card {
                    Title("今日活跃")
                    Line("在线时长", formatMinutes(today.onlineMinutes))
                    Line("在线所得", "+${formatDayPart(today.base)} 天")
                    today.bonuses.forEach { b ->
                        val label = rules.bonuses.firstOrNull { it.key == b.key }?.label ?: b.key
                        // The current/target suffix needs both values; if either is missing, the
                        // label stands alone.
                        val progress = if (b.current != null && b.target != null) " ${formatDays(b.current)}/${formatDays(b.target)}" else ""
                        Line(label + progress, if (b.earned) "+${formatDayPart(b.days)} 天" else "未完成")
                    }
                    Line("今日合计", "+${formatDayPart(today.earned)} / ${formatDayPart(today.cap)} 天")
                }
            }
        }
        // The header card and the day rows are separate lazy items, so the rows sit outside any
        // card and are indented 16.dp to line up with card content. Keys come from the date, so
        // each date must appear only once, because LazyColumn does not accept duplicate keys.
        if (data.history.isNotEmpty()) {
            item("history") { Card { Title("近期记录") } }
            items(data.history, key = { "day-${it.date}" }) { day ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(formatDayLabel(day.date), color = colors.text, style = type.body, modifier = Modifier.weight(1f))
                    Text(formatMinutes(day.onlineMinutes), color = colors.muted, style = type.caption, modifier = Modifier.padding(end = 12.dp))
                    Text("+${formatDayPart(day.earned)} 天", color = colors.text, style = type.body)
                }
            }
        }
        item("rules") {
            Card {
                Title("等级规则")
                // These rule lines are optional: the formula appears only when it is non-blank,
                // and the daily cap only when it is positive.
                if (rules.formula.isNotBlank()) Text(rules.formula, color = colors.muted, style = type.secondary)
                Line("最高等级", "Lv.${rules.maxLevel}")
                if (rules.dailyCap > 0) Line("每日上限", "${formatDayPart(rules.dailyCap)} 天")
                rules.online.forEach { Line("在线 ${formatMinutes(it.minutes.toDouble())}", "+${formatDayPart(it.days)} 天") }
                // Bonus and icon rows fall back to their key when the label is blank.
                rules.bonuses.forEach { b ->
                    Line(b.label.ifBlank { b.key }, "+${formatDayPart(b.days)} 天")
                }
                rules.icons.forEach { Line(it.label.ifBlank { it.key }, "${it.levels} 级") }
                // sortedWith returns a sorted copy, so rules.milestones itself keeps the order the
                // server sent.
                rules.milestones.sortedWith(MilestoneLevelComparator()).forEach {
                    Line("Lv.${it.level}", "累计 ${formatDays(it.days)} 天")
                }
            }
        }
    }
}

@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(KcTheme.colors.panel).padding(16.dp),
        content = content,
    )
}

@Composable
private fun Title(text: String) {
    Text(text, color = KcTheme.colors.text, style = KcTheme.type.rowTitle, fontWeight = FontWeight.W700, modifier = Modifier.padding(bottom = 6.dp))
}

@Composable
private fun Line(label: String, value: String) {
    // The label takes all remaining width, which pushes the value to the right edge at its natural
    // width.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = KcTheme.colors.muted, style = KcTheme.type.secondary, modifier = Modifier.weight(1f))
        Text(value, color = KcTheme.colors.text, style = KcTheme.type.secondary)
    }
}

@Composable
private fun Stat(label: String, value: String) {
    Column {
        Text(value, color = KcTheme.colors.text, style = KcTheme.type.rowTitle, fontWeight = FontWeight.W700)
        Text(label, color = KcTheme.colors.muted, style = KcTheme.type.caption)
    }
}

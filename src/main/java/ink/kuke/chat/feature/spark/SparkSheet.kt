/*
 * Shows a friend's spark streak in two entry points and one shared detail sheet: a compact mark in
 * the conversation header, a summary row on the friend's profile, and a bottom sheet with state,
 * stats, level ladder, relight action and rule lines. Each entry point composes SparkSheet only
 * while its own `open` flag is true. SparkSheet resolves the spark in a fixed order: the live
 * conversations feed first, then the `/friends/{id}/spark` detail it refetches on open, then the
 * spark the caller passed, then a default `Spark()`. A relight posts to the server, then writes
 * the returned spark into both the sheet's detail state and `graph.conversations`, so the header
 * mark and the sheet change together. When the server gives no levels or rule lines, the ladder
 * falls back to DEFAULT_LEVELS and the rules fall back to built-in lines.
 */
package ink.kuke.chat.feature.spark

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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ink.kuke.chat.KukeApp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.model.Spark
import ink.kuke.chat.core.model.SparkDetail
import ink.kuke.chat.core.model.SparkLevelRule
import ink.kuke.chat.core.model.SparkRelightResult
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.ui.components.Notice
import ink.kuke.chat.ui.components.NoticeTone
import ink.kuke.chat.ui.components.Notices
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

// Default level ladder, used until /friends/{id}/spark loads detail.rules.
private val DEFAULT_LEVELS = listOf(
    SparkLevelRule(1, "火苗", "ember", 1),
    SparkLevelRule(2, "小火花", "spark", 3),
    SparkLevelRule(3, "火花", "flame", 7),
    SparkLevelRule(4, "大火花", "blaze", 30),
    SparkLevelRule(5, "烈焰", "inferno", 100),
    SparkLevelRule(6, "永恒之火", "eternal", 365),
)

/**
 * Times are always formatted in the Asia/Shanghai zone, whatever the device zone is. Month and day
 * have no leading zeros, and the hour uses the 24-hour clock.
 */
private val TIME = DateTimeFormatter.ofPattern("M月d日 HH:mm").withZone(ZoneId.of("Asia/Shanghai"))
/**
 * Yields null whenever parseInstant gives null. Callers use that null to drop the deadline or
 * cooldown sentence rather than print an empty time.
 */
private fun shortTime(iso: String?): String? = parseInstant(iso)?.let { TIME.format(it) }

/**
 * The inline Spark indicator at the conversation header. Renders only when
 * the spark is visible; tapping it opens the SparkSheet. While today isn't
 * lit yet and the flame isn't out, a short hint sits next to it.
 */
@Composable
fun SparkHeaderEntry(conversation: Conversation, friendId: Long) {
    // A conversation without a spark renders nothing at all. No state is remembered before this
    // return.
    val spark = conversation.spark ?: return
    if (!spark.visible) return

    val ctx = LocalContext.current
    // This cast requires the application object to be a KukeApp; any other Application class
    // throws ClassCastException here.
    val graph = (ctx.applicationContext as KukeApp).graph
    // `open` is not keyed, so it survives recomposition while this entry stays in the composition.
    var open by remember { mutableStateOf(false) }

    // The level and day count live in the sheet.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Tapping the mark only sets `open`, and the sheet below appears on the next
        // recomposition.
        SparkMark(
            spark = spark,
            modifier = Modifier.padding(start = 2.dp),
            size = 16.dp,
            onClick = { open = true },
        )
        // Single-line hint while today isn't lit yet and the flame isn't out.
        if (!spark.todayLit && !spark.isOut) {
            // A dying spark gets the warning text; any other unlit, not-out spark gets the plain
            // reminder.
            val hint = if (spark.isDying) "快熄灭了" else "今天还没续火花"
            Text(
                hint,
                color = KcTheme.colors.subtle,
                fontSize = 11.sp,
                maxLines = 1,
                modifier = Modifier.clickable { open = true },
            )
        }
    }

    // The sheet exists only while `open` is true. Closing it discards its remembered state, so
    // each reopen refetches the detail.
    if (open) {
        SparkSheet(
            graph = graph,
            friendId = friendId,
            conversationId = conversation.id,
            spark = spark,
            onDismiss = { open = false },
        )
    }
}

/**
 * The spark row on the friend's profile: a level glyph plus a short summary,
 * tappable into the SparkSheet. Hidden until /friends/{id}/spark has loaded.
 */
@Composable
fun SparkProfileRow(graph: AppGraph, friendId: Long) {
    val c = KcTheme.colors
    val t = KcTheme.type
    // Keyed on friendId, so switching to another friend resets the detail to null and hides the
    // row until the new fetch finishes.
    var detail by remember(friendId) { mutableStateOf<SparkDetail?>(null) }
    var open by remember { mutableStateOf(false) }
    // runCatching turns any load or decode failure into null. A failed load therefore leaves the
    // row hidden and shows no notice.
    LaunchedEffect(friendId) {
        detail = runCatching {
            kcJson.decodeFromJsonElement(SparkDetail.serializer(), graph.api.get("/friends/$friendId/spark"))
        }.getOrNull()
    }
    // This return comes after the LaunchedEffect, so the fetch still runs while the row is hidden.
    val d = detail ?: return
    // Prefer the live spark from the conversations feed (the same one the
    // header dot shows); the /spark detail is the fallback.
    val convs by graph.conversations.items.collectAsState()
    // With no conversation id, or no matching conversation in the feed, this is null and the
    // detail's own spark is used.
    val convSpark = d.conversationId?.let { id -> convs.firstOrNull { it.id == id }?.spark }
    val s = convSpark ?: d.spark

    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(c.panel)
            .clickable { open = true }
            .padding(horizontal = 16.dp)
            .height(56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An out spark shows the level it lost. A spark with status "none" is drawn dimmed, the
        // same as an out one.
        SparkGlyph(
            level = if (s.isOut) s.lostLevelKey else s.levelKey,
            size = 22.dp,
            dying = s.isDying,
            out = s.isOut || s.status == "none",
        )
        Spacer(Modifier.width(12.dp))
        Text("火花", color = c.text, style = t.rowTitle)
        // The weighted spacer takes all the free width, pushing the summary and chevron to the
        // trailing edge.
        Spacer(Modifier.weight(1f))
        Text(summary(s), color = c.muted, style = t.secondary)
        Spacer(Modifier.width(4.dp))
        KcIcon(KcIcons.chevron, c.subtle, size = 18.dp)
    }

    // The profile passes its already-loaded detail, so the sheet shows server rules at once
    // instead of waiting for its own refetch.
    if (open) {
        SparkSheet(
            graph = graph,
            friendId = friendId,
            conversationId = d.conversationId,
            spark = s,
            onDismiss = { open = false },
            // Pass the loaded /spark detail (it carries `rules`) so the sheet
            // renders the server rules rather than DEFAULT_LEVELS.
            detail = d,
        )
    }
}

/**
 * Every status other than "none" and "out" shows the level name and day count. For example,
 * levelName null and days 5 gives "火花 · 5 天".
 */
private fun summary(spark: Spark): String = when (spark.status) {
    "none" -> "还没点燃"
    "out" -> if (spark.canRelight) "已熄灭 · 可重燃" else "已熄灭"
    else -> "${spark.levelName ?: "火花"} · ${spark.days} 天"
}

/**
 * Spark detail bottom sheet. Three zones under one sheet:
 *   1. State — giant flame glyph, day count, status sentence.
 *   2. Data — best days / next level progress / level ladder.
 *   3. Rules — the user-facing explanation lines.
 *
 * For an out spark the relight CTA sits below the data zone; relight is tied
 * to the friend, so it works without an open conversation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SparkSheet(
    graph: AppGraph,
    friendId: Long,
    conversationId: Long?,
    spark: Spark?,
    onDismiss: () -> Unit,
    detail: SparkDetail? = null,
) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val scope = rememberCoroutineScope()
    // Seeded from the passed detail and keyed on friendId. A passed detail renders immediately
    // until the refetch replaces it.
    var detailState by remember(friendId) { mutableStateOf(detail) }
    // While true, further confirm taps are ignored, the dialog cannot be dismissed, the CTA is
    // disabled and the confirm label changes.
    var relighting by remember { mutableStateOf(false) }
    // Shows the confirm dialog; the CTA sets it to true and only the confirm flow or a
    // non-relighting dismiss clears it.
    var relightConfirming by remember { mutableStateOf(false) }

    // Refetch on open: the detail's `rules` drive the level ladder (falling
    // back to DEFAULT_LEVELS) and its spark is the last resort if the feed
    // hasn't hydrated.
    LaunchedEffect(friendId) {
        // A successful refetch overwrites even a passed-in detail. A failure keeps whatever detail
        // the sheet already has.
        runCatching {
            detailState = kcJson.decodeFromJsonElement(
                SparkDetail.serializer(),
                graph.api.get("/friends/$friendId/spark"),
            )
        }.onFailure { error ->
            // With neither a loaded detail nor a passed-in spark the sheet
            // would render inactive defaults without explanation, so say why.
            if (detailState == null && spark == null) {
                // The warning appears only in the case where nothing at all could be shown.
                Notices.show(
                    Notice(
                        key = "spark-load",
                        title = error.userMessage(),
                        tone = NoticeTone.Warning,
                    )
                )
            }
        }
    }

    // Live spark from the conversations feed (same source as the header dot),
    // falling back to the fetched/passed detail, then to the passed spark.
    val convs by graph.conversations.items.collectAsState()
    // The passed id takes priority. When the sheet is opened without one, the id from the fetched
    // detail still links it to the live feed once loaded.
    val convId = conversationId ?: detailState?.conversationId
    val convSpark = convId?.let { id -> convs.firstOrNull { it.id == id }?.spark }
    // If every source is null, the sheet renders a default Spark() with no explanation beyond the
    // load notice above.
    val s = convSpark ?: detailState?.spark ?: spark ?: Spark()
    val rules = detailState?.rules
    // detail embeds the server rules (levels + fixed lines); fall back to the
    // client defaults only if that detail hasn't loaded.
    val lvls = rules?.levels?.takeIf { it.isNotEmpty() } ?: DEFAULT_LEVELS

    // skipPartiallyExpanded opens the sheet straight to full height, without a half-open stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.panel,
    ) {
        // Capped at 640dp and scrollable, so a long rule list scrolls inside the sheet rather than
        // growing it.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 640.dp).verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp).navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // —— 1 State ——
            SparkGlyph(
                level = if (s.isOut) s.lostLevelKey else s.levelKey,
                size = 64.dp,
                dying = s.isDying,
                out = s.isOut || s.status == "none",
            )
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                // An out spark shows `lostDays`, the streak it had before going out, dimmed. A
                // "none" spark is dimmed too.
                Text(
                    (if (s.isOut) s.lostDays else s.days).toString(),
                    color = if (s.isOut || s.status == "none") c.subtle else c.text,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.W700,
                )
                Text(" 天", color = c.muted, style = t.secondary, modifier = Modifier.padding(bottom = 8.dp))
            }
            Text(
                when (s.status) {
                    "none" -> "还没点燃"
                    "out" -> "火花熄灭了"
                    else -> s.levelName ?: "火花"
                },
                color = c.text,
                style = t.title,
            )
            Spacer(Modifier.height(8.dp))
            // Dying and out states use the stronger text colour to draw attention; all others stay
            // muted.
            Text(
                statusLine(s),
                color = if (s.isDying || s.isOut) c.text else c.muted,
                textAlign = TextAlign.Center,
                style = t.secondary,
            )

            Spacer(Modifier.height(20.dp))

            // —— 2 Data ——
            // 下一级 cell hides its level name when there's no live next level —
            // out, or not yet lit.
            val nextName = if (!s.isOut && s.status != "none") s.nextLevelName else null
            val nextTitle = nextName?.let { "下一级「$it」" } ?: "下一级"
            // Three cases: out or unlit gives a dash, a null `daysToNext` means the top level is
            // reached, otherwise the remaining days show. For example, daysToNext 4 gives "还差 4
            // 天".
            val nextValue = if (s.isOut || s.status == "none") "—"
                else if (s.daysToNext == null) "已满级" else "还差 ${s.daysToNext} 天"
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                StatCell("历史最高", "${s.bestDays} 天", Modifier.weight(1f))
                StatCell(nextTitle, nextValue, Modifier.weight(1f))
            }

            Spacer(Modifier.height(20.dp))

            // Level ladder, one equally weighted column per level.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // A level counts as reached when days ≥ minDays. With the default ladder and days
                // 10, the first three (1, 3, 7) are reached and the last three are not. An out
                // spark reaches none, whatever its lostDays.
                lvls.forEach { lv ->
                    val reached = !s.isOut && s.days >= lv.minDays
                    Column(
                        Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        SparkGlyph(
                            level = lv.key,
                            size = 22.dp,
                            out = !reached,
                        )
                        Text(
                            lv.name,
                            color = if (reached) c.text else c.subtle,
                            fontSize = 10.sp,
                            maxLines = 1,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                        Text(
                            "${lv.minDays} 天",
                            color = c.subtle,
                            fontSize = 9.sp,
                            maxLines = 1,
                        )
                    }
                }
            }

            // The relight area is shown only for an out spark. Its three branches are: relight
            // allowed, blocked by cooldown, or past the deadline.
            if (s.isOut) {
                Spacer(Modifier.height(20.dp))
                if (s.canRelight) {
                    // Tapping only opens the confirm dialog; the request itself starts from
                    // SparkConfirm's confirm button.
                    InkPill(
                        text = "花 ${s.relightCost} 金币重燃",
                        enabled = !relighting,
                        modifier = Modifier.widthIn(min = 200.dp),
                        onClick = { relightConfirming = true },
                    )
                    // If relightDeadline is missing or unparseable, the deadline sentence is left
                    // out and only the button shows.
                    val deadline = shortTime(s.relightDeadline)
                    if (deadline != null) {
                        Text(
                            "$deadline 前可以重燃，恢复到 ${s.lostDays} 天",
                            color = c.muted,
                            style = t.caption,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                } else if (s.relightBlock == "cooldown") {
                    // Falls back to 30 days when the rules are not loaded or do not carry a
                    // cooldown.
                    val cooldownDays = rules?.relightCooldownDays ?: 30
                    val until = shortTime(s.relightCooldownUntil)
                    // Without a parseable cooldown end, the sentence ends after the
                    // once-per-period rule.
                    val suffix = if (until != null) "，$until 后可再用" else ""
                    Text(
                        "每对好友 ${cooldownDays} 天内只能重燃一次$suffix",
                        color = c.muted, style = t.caption, textAlign = TextAlign.Center,
                    )
                } else {
                    Text(
                        "已经过了重燃期限，重新聊起来就能再点燃",
                        color = c.muted, style = t.caption,
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
            // —— 3 Rules ——
            Box(
                Modifier.fillMaxWidth().height(1.dp).background(c.border),
            )
            Spacer(Modifier.height(16.dp))
            Text("规则", color = c.muted, style = t.group, modifier = Modifier.fillMaxWidth())
            // Non-empty server rule lines fully replace these built-in lines; an empty list falls
            // back to them.
            val ruleLines = rules?.rules?.takeIf { it.isNotEmpty() } ?: listOf(
                "同一天里你们双方都至少发一条消息，火花天数 +1。",
                "昨天没续上，火花快熄灭；连续两天没续上，火花熄灭。",
                "熄灭后 3 天内，可以花 100 金币重燃，恢复原来的天数。",
            )
            ruleLines.forEach { line ->
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top) {
                    // The 7dp top offset lines the bullet up with the first text line, because the
                    // Row aligns to the top for wrapped rules.
                    Box(Modifier.padding(top = 7.dp).size(4.dp).clip(CircleShape).background(c.subtle))
                    Text(line, color = c.muted, style = t.secondary, modifier = Modifier.padding(start = 10.dp))
                }
            }

            Spacer(Modifier.height(28.dp))
        }
    }

    // The dialog is composed outside the sheet's content, so it overlays the whole sheet.
    if (relightConfirming) {
        // Uses the same 30-day fallback as the cooldown text in the sheet.
        val cooldownDays = rules?.relightCooldownDays ?: 30
        SparkConfirm(
            title = "重燃火花",
            text = "会花 ${s.relightCost} 金币，把火花恢复到连续 ${s.lostDays} 天。每对好友 ${cooldownDays} 天内只能重燃一次。",
            confirmLabel = if (relighting) "重燃中…" else "花 ${s.relightCost} 金币",
            onConfirm = {
                if (!relighting) {
                    // Set before launching, so a second tap in the same frame fails the guard
                    // above and cannot start a duplicate request.
                    relighting = true
                    // The scope belongs to this sheet's composition. If the sheet is dismissed
                    // mid-request, the coroutine is cancelled.
                    scope.launch {
                        // The outer finally clears `relighting` however the request ends,
                        // including errors and cancellation.
                        try {
                            try {
                                val res = graph.api.post("/friends/$friendId/spark/relight")
                                val parsed = kcJson.decodeFromJsonElement(SparkRelightResult.serializer(), res)
                                // With no detail loaded yet, a fresh SparkDetail is built from the
                                // friend id, the resolved conversation id and the returned spark.
                                detailState = detailState?.copy(spark = parsed.spark)
                                    ?: SparkDetail(friendId, convId, parsed.spark)
                                // Share the lit spark with the header dot + sheet
                                // so they update in the same tick.
                                if (convId != null) graph.conversations.applySpark(convId, parsed.spark)
                                // Success, the 402 warning and the generic warning all share the
                                // key "spark-relit".
                                Notices.show(
                                    Notice(
                                        key = "spark-relit",
                                        title = "火花重燃了",
                                        subtitle = "恢复到连续 ${parsed.spark.days} 天",
                                        tone = NoticeTone.Success,
                                    )
                                )
                                // Only success and ApiException close the dialog; the sheet itself
                                // stays open in both cases.
                                relightConfirming = false
                            } catch (e: ApiException) {
                                // Friendly shortfall hint: when 402 comes back,
                                // tell the user *how many* coins short they are,
                                // not just "insufficient coins".
                                val shortfall = (e.detail as? JsonObject)
                                    ?.get("shortfall")?.jsonPrimitive?.intOrNull
                                // For example, status 402 with detail {"shortfall": 20} appends
                                // the "还差 20 金币" clause. A shortfall of 0, a missing one or a
                                // non-integer one keeps the plain server message.
                                val friendlyMsg = if (e.status == 402 && shortfall != null && shortfall > 0)
                                    "${e.message}，还差 $shortfall 金币" else e.message
                                Notices.show(
                                    Notice(
                                        key = "spark-relit", title = friendlyMsg,
                                        tone = NoticeTone.Warning,
                                    )
                                )
                                // Close the confirm and refetch so the sheet
                                // reflects the server's current relight state.
                                relightConfirming = false
                                // A failed refetch is ignored here, and the sheet keeps its
                                // previous detail.
                                runCatching {
                                    detailState = kcJson.decodeFromJsonElement(
                                        SparkDetail.serializer(),
                                        graph.api.get("/friends/$friendId/spark"),
                                    )
                                }
                            } catch (e: Exception) {
                                // Any other exception, such as a network or decode failure, shows
                                // its message but leaves the confirm dialog open so the user can
                                // try again.
                                Notices.show(
                                    Notice(
                                        key = "spark-relit", title = e.userMessage(),
                                        tone = NoticeTone.Warning,
                                    )
                                )
                            }
                        } finally {
                            relighting = false
                        }
                    }
                }
            },
            onDismiss = { if (!relighting) relightConfirming = false },
        )
    }
}

/**
 * For "pending", `iSpokeToday` is checked first, so when both sides have spoken the "you already
 * sent" text wins. Every unlisted status, including "none", falls to the last line.
 */
private fun statusLine(s: Spark): String = when (s.status) {
    "pending" -> if (s.iSpokeToday) "今天还没续火花，你已经发过了，等 TA 回一句"
        else if (s.friendSpokeToday) "今天还没续火花，TA 已经说过话了，回一句就能续上"
        else "今天还没续火花，你们各发一条消息就能续上"
    "lit" -> "今天已经续上了"
    "out" -> if (s.lostDays > 0) "连续两天没续上，原来的 ${s.lostDays} 天熄灭了" else "火花熄灭了"
    "dying" -> "火花快熄灭了，今天聊两句就能续上"
    else -> "同一天里你们都发一条消息，就能点燃火花"
}

/**
 * The ink-circle confirm dialog: the card swallows taps, so only a tap on
 * the scrim (or the cancel pill) dismisses it.
 */
@Composable
private fun SparkConfirm(
    title: String,
    text: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = KcTheme.colors
    // The dialog calls onDismiss on back press or a scrim tap. The caller's guard keeps it open
    // while a relight is running.
    Dialog(onDismissRequest = onDismiss) {
        // The no-op click uses its own interaction source and no indication, so the card absorbs
        // taps without showing a ripple.
        val sample = remember { MutableInteractionSource() }
        Column(
            Modifier
                .widthIn(max = 320.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(c.panel)
                .clickable(interactionSource = sample, indication = null, onClick = {})
                .padding(22.dp),
        ) {
            Text(title, color = c.text, style = KcTheme.type.title)
            Text(
                text, color = c.muted, style = KcTheme.type.secondary,
                modifier = Modifier.padding(top = 10.dp),
            )
            Row(
                Modifier.fillMaxWidth().padding(top = 20.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Cancel goes through the same guarded onDismiss as a scrim tap.
                InkPill(text = "取消", quiet = true, modifier = Modifier.weight(1f), onClick = onDismiss)
                InkPill(text = confirmLabel, modifier = Modifier.weight(1f), onClick = onConfirm)
            }
        }
    }
}

@Composable
private fun StatCell(label: String, value: String, modifier: Modifier) {
    val c = KcTheme.colors
    // The cell fill is the text colour at 4% alpha, so it adapts to the theme's light or dark
    // text.
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(c.text.copy(alpha = 0.04f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = c.muted, style = KcTheme.type.caption, maxLines = 1)
        Text(value, color = c.text, style = KcTheme.type.rowTitle.copy(fontWeight = FontWeight.W600), maxLines = 1, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * Pill button in the ink-circle style: full-radius (always 50), dark fill
 * (c.text), pressScale on press, label in panel colour.
 * `quiet` swaps the fill for a faint text-tinted background and the label
 * for text colour, used for the cancel button inside the confirm dialog.
 */
@Composable
private fun InkPill(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    quiet: Boolean = false,
    onClick: () -> Unit,
) {
    val c = KcTheme.colors
    // The same source feeds pressScale and clickable, so presses on this pill drive its scale
    // animation.
    val interaction = rememberInteraction()
    Box(
        modifier
            .height(44.dp)
            .pressScale(interaction)
            .clip(RoundedCornerShape(50))
            .background(
                c.text.copy(
                    alpha = when {
                        // `quiet` is checked before `enabled`, so a quiet pill keeps its faint
                        // fill even when disabled. A disabled filled pill drops to 40% alpha.
                        quiet -> 0.06f
                        enabled -> 1f
                        else -> 0.4f
                    }
                )
            )
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The filled pill uses the panel colour for contrast with its text-coloured fill; the
        // quiet pill uses the text colour on its faint fill.
        Text(
            text,
            color = if (quiet) c.text else c.panel,
            style = KcTheme.type.rowTitle.copy(fontWeight = FontWeight.W600),
        )
    }
}

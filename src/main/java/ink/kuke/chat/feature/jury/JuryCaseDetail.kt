/*
 * Renders one jury case and its anonymous opinion thread. JuryCaseDetailPage wraps CaseDetailBody
 * in a page. The body fetches the case from ctx.api, keyed by caseId and an integer tick. A retry,
 * a saved precedent, a realtime event and any change made in the opinion area each bump tick, and
 * that refetches the case. The body stacks cards for a reward, a quality-check result, my vote,
 * progress or verdict (with TallyBars), precedents, the evidence and OpinionsSection.
 * OpinionsSection loads opinions on its own and reloads on its counter or on the parent's tick;
 * OpinionRow draws each entry.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.components.KcPage
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.core.realtime.RealtimeEvent
import ink.kuke.chat.feature.tasks.Card
import ink.kuke.chat.feature.tasks.CenterText
import ink.kuke.chat.feature.tasks.ErrorBlock
import ink.kuke.chat.feature.tasks.SoftButton
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.theme.KcTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalView
import ink.kuke.chat.feature.tasks.ChoiceDialog
import ink.kuke.chat.feature.tasks.PlainField
import ink.kuke.chat.feature.tasks.PrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.view.View
import androidx.compose.ui.text.font.FontWeight
import ink.kuke.chat.feature.tasks.DialogCard
import ink.kuke.chat.feature.tasks.Tag

// Case detail page: shows a jury case under its review number with a back action.
@Composable
fun JuryCaseDetailPage(ctx: JuryCtx, caseId: Long) {
    // reviewNo(caseId) gives the page title. Passing null for jc means there is no seed, so the
    // body shows its loading text until the first fetch returns.
    KcPage(
        title = reviewNo(caseId),
        onBack = { ctx.back() },
    ) {
        CaseDetailBody(ctx, caseId, null)
    }
}

/**
 * Lays out the whole case screen from a fetched detail. jc only seeds the first frame, and reward
 * only drives the banner. Until some detail exists, the function shows either the loading text or
 * an error block and returns early, so every card below can assume a non-null case.
 */
@Composable
fun CaseDetailBody(
    ctx: JuryCtx,
    caseId: Long,
    jc: JuryCase?,
    /** This case's reward; shown as a banner when present. */
    reward: Reward? = null,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // Seed with the passed case only if it already carries my vote; the detail is
    // always (re)fetched below.
    var detail by remember(caseId) {
        // Because the state is remembered per caseId, switching to another case drops the old
        // detail and reseeds it from jc.
        mutableStateOf(jc?.takeIf { it.myVote != null })
    }
    // Set only while there is no detail to show; a successful fetch clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // Kept as a MutableIntState, not only as a delegate, so that the same state object can be
    // handed to CaseDetailTickCollector below; the tick delegate reads and writes that object.
    val tickState = remember { mutableIntStateOf(0) }
    var tick by tickState
    // Whether the mark-as-precedent editor dialog is open.
    var markPrecedent by remember { mutableStateOf(false) }

    // Runs on first composition and again whenever tick changes. A failed refetch leaves an
    // already shown detail in place, so an error only appears when nothing has loaded yet.
    LaunchedEffect(caseId, tick) {
        runCatching { ctx.api.caseDetail(caseId) }
            .onSuccess { detail = it; error = null }
            .onFailure { if (detail == null) error = it.userMessage() }
    }
    // Refresh when a realtime event reports the verdict or an opinion.
    LaunchedEffect(caseId) {
        // Collects for as long as this composable stays on screen. Every jury.case.settled and
        // jury.opinion.* event bumps tick, whichever case it names, and so triggers a refetch.
        ctx.graph.realtime.events.collect(CaseDetailTickCollector(tickState))
    }

    val c = detail
    if (c == null) {
        val err = error
        // The retry action of ErrorBlock bumps tick, which restarts the fetch effect above.
        if (err != null) ErrorBlock(err, { tick++ }) else CenterText("正在加载案件…")
        return
    }
    // m is my own vote. When it is null, the "my ruling" card and the quality-check agreement line
    // are both skipped.
    val m = c.myVote

    // Mark-as-precedent editor; on save, close it and refresh the case.
    if (markPrecedent) {
        // A null editing opens the editor for a new precedent on this case. Refreshing after save
        // brings in c.precedent, so the card switches from "mark" to "view".
        PrecedentEditorDialog(
            ctx = ctx,
            caseId = caseId,
            editing = null,
            onDismiss = { markPrecedent = false },
            onSaved = { markPrecedent = false; tick++ },
        )
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Reward banner: "+N 风纪值（现在共 M）" plus one line per item.
        if (reward != null && (reward.points != 0 || reward.items.isNotEmpty())) {
            // The banner is skipped for a reward that changes nothing, meaning zero points and no
            // items.
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.ok.copy(alpha = 0.12f))
                    .padding(12.dp),
            ) {
                // Negative numbers already carry their minus sign, so only zero and positive
                // values get "+". For example, points 3 with total 40 reads "+3 风纪值（现在共 40）", and
                // points -2 reads "-2 …".
                val sign = if (reward.points >= 0) "+" else ""
                Text("$sign${reward.points} 风纪值（现在共 ${reward.total}）", color = colors.ok, style = type.rowTitle)
                for (it in reward.items) {
                    val s = if (it.points >= 0) "+" else ""
                    Text("${it.label}  $s${it.points}", color = colors.muted, style = type.caption)
                }
            }
        }

        // Quality-check items show the standard conclusion and whether my vote matched it. The
        // progress card below is not shown for them.
        if (c.isQualityCheck) {
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.warn.copy(alpha = 0.12f))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text("这是一道质控题", color = colors.warn, style = type.rowTitle)
                c.verdict?.let { v ->
                    val out = outcomeLabel(v.outcome)
                    // Level and category are each appended with " · " only when present. An
                    // outcome with a level but no category reads "outcome · level", and the
                    // missing part drops out along with its separator.
                    val level = v.level?.let { " · ${levelText(it)}" } ?: ""
                    val cat = v.categoryLabel?.let { " · $it" } ?: ""
                    Text("标准结论：$out$level$cat", color = colors.text, style = type.secondary)
                    v.explanation?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = colors.muted, style = type.secondary)
                    }
                }
                // A null agreed shows no line, and so does a missing vote.
                m?.agreed?.let { a ->
                    Text(
                        if (a) "你的判断和标准结论一致" else "你的判断和标准结论不一致",
                        color = if (a) colors.ok else colors.danger,
                        style = type.secondary,
                    )
                }
            }
        }

        // "My ruling" card.
        if (m != null) {
            Card {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("我的表态", color = colors.muted, style = type.group)
                    Text(voteText(m), color = voteColor(m, colors), style = type.rowTitle)
                    // The layout depends on the vote scheme that schemeOf reports. The "v1" votes
                    // show standard, potency and self-picked level; every other scheme uses the
                    // legacy category and level layout.
                    if (schemeOf(m) == "v1") {
                        // v1 vote: standard broken, potency and self-picked level.
                        m.standard?.takeIf { it.isNotBlank() }?.let {
                            Text("标准：$it", color = colors.text, style = type.secondary)
                        }
                        m.potency?.let { Text("强度：${potencyLabel(it)}", color = colors.text, style = type.secondary) }
                        // The self-picked level is hidden whenever isOutsideVote(m) is true.
                        if (!isOutsideVote(m)) {
                            m.selfPick?.let { sp ->
                                Text("自判级别：${levelText(sp)}", color = colors.muted, style = type.caption)
                            }
                        }
                    } else {
                        // Legacy v0 vote: category + level under 判违规.
                        if (m.picked == "violation") {
                            m.category?.takeIf { it.isNotBlank() }?.let {
                                Text("判定类别：$it", color = colors.text, style = type.secondary)
                            }
                            m.level?.let { Text("判定级别：${levelText(it)}", color = colors.text, style = type.secondary) }
                        }
                        // Notes on the rules and the escalation ladder.
                        if (m.inaccurate != null) Text(
                            "现有细则对此类p表述不准确",
                            color = colors.warn, style = type.secondary,
                        )
                        m.crossRef?.takeIf { it.isNotBlank() }?.let {
                            Text("在其它区（$it）被判违规", color = colors.warn, style = type.secondary)
                        }
                        // Shown only when the escalation ladder points to "violation" but my own
                        // pick was something else.
                        if (m.altLevel == "violation" && m.picked != "violation") {
                            Text("但按升级阶梯应判「违规」", color = colors.warn, style = type.secondary)
                        }
                    }
                    // The basis text is shared by both schemes and appears only when it is not
                    // blank.
                    m.basis?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = colors.muted, style = type.secondary)
                    }
                }
            }
        }

        // Progress, or the verdict once decided.
        if (!c.isQualityCheck) {
            Card {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("案件进度", color = colors.muted, style = type.group)
                    val v = c.verdict
                    // No verdict yet means the case is still being decided. Only the stage and the
                    // count of valid votes are shown; the distribution stays hidden.
                    if (v == null) {
                        // A blank stage label falls back to "评审中".
                        val stage = stageLabel(c.stage).ifBlank { "评审中" }
                        Text("$stage · 已有 ${c.votesCast} 张有效票", color = colors.text, style = type.body)
                        // The consensus rule text is built from the configured rules and from
                        // whether the "panel" feature is enabled.
                        Text(
                            "定案后才会显示票数分布和结论（${consensusRuleText(ctx.config.rules, ctx.config.has("panel"))}）",
                            color = colors.muted, style = type.caption,
                        )
                    } else {
                        val out = outcomeLabel(v.outcome)
                        val level = v.level?.let { " · ${levelText(it)}" } ?: ""
                        val cat = v.categoryLabel?.let { " · $it" } ?: ""
                        Text(
                            "$out$level$cat",
                            color = if (v.outcome == "violation") colors.danger else colors.ok,
                            style = type.rowTitle,
                        )
                        Text(
                            "${sourceLabel(v.source)} · 用时 ${hoursText(v.hours)} · ${dateTimeText(v.closedAt)}",
                            color = colors.muted, style = type.caption,
                        )
                        // The overturn note is appended after a colon only when one exists;
                        // otherwise the line reads just "已改判".
                        if (v.overturned) Text("已改判${v.overturnNote?.let { "：$it" } ?: ""}", color = colors.warn, style = type.secondary)
                        // Vote bars appear only after a verdict, and only when the case carries a
                        // tally.
                        c.tally?.let { TallyBars(it) }
                    }
                    // Cross-link to the public bulletin view of this verdict.
                    c.publicCaseId?.let { pub ->
                        SoftButton("在公示栏查看", { ctx.go(JuryPage.BulletinCase(pub)) }, Modifier.padding(top = 6.dp))
                    }
                }
            }
        }

        // Precedents: link to this case's precedent, or offer to mark it; never on
        // quality-check items.
        if (ctx.config.has("precedents") && !c.isQualityCheck) {
            // An existing precedent takes priority: the card links to it, and the "mark" offer
            // below is not shown.
            val p = c.precedent
            if (p != null) {
                Card {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("判例", color = colors.muted, style = type.group)
                        Text("这个案件被标为判例，附有一段裁判要旨。", color = colors.muted, style = type.secondary)
                        // An untitled precedent falls back to the generic "查看裁判要旨" label.
                        SoftButton(
                            p.title.ifBlank { "查看裁判要旨" },
                            { ctx.go(JuryPage.Precedent(p.id)) },
                        )
                    }
                }
            } else if (c.canMarkPrecedent) {
                // Not yet marked: offer to mark it (opens the editor dialog).
                Card {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("判例", color = colors.muted, style = type.group)
                        Text(
                            "如果这个案件的结论能帮大家对齐同类情况的尺度，可以把它标为判例，并写一段裁判要旨。",
                            color = colors.muted, style = type.secondary,
                        )
                        // This only opens the editor dialog declared above the column. Saving it
                        // bumps tick, which brings in c.precedent.
                        SoftButton("标为判例", { markPrecedent = true })
                    }
                }
            }
        }

        // Case content (anonymized + context).
        Text("案件内容（已匿名）", color = colors.muted, style = type.group)
        // Once the retention window has passed, the evidence is gone and only the conclusion
        // remains. The number of days shown comes from config, not from the case.
        if (!c.contentAvailable) {
            val days = ctx.config.rules.contentRetentionDays
            Text("定案超过 $days 天，案件内容已按规定清除，只保留结论。", color = colors.muted, style = type.secondary)
        } else {
            // contextNear from the rules is passed through so that CaseEvidence can decide how
            // much surrounding context to show.
            CaseEvidence(c.kind, c.messages, c.post, ctx.config.rules.contextNear)
        }

        // Opinions, where enabled and not a quality check.
        if (c.opinionsEnabled && !c.isQualityCheck) OpinionsSection(ctx, caseId, c.opinionCount) { tick++ }
    }
}

/**
 * Draws one horizontal bar per vote option, scaled against the largest count. The width of each
 * bar is its count divided by that maximum.
 */
@Composable
fun TallyBars(tally: JsonObject) {
    val c = KcTheme.colors
    // Fixed order: none, l1, l2, l3, abstain. These five always appear, even at zero.
    val keys = listOf("none", "l1", "l2", "l3", "abstain").map { it to tally.count(it) }
    // need_context gets a row only when it has at least one vote, and that row is appended last.
    val needContext = tally.count("need_context").takeIf { it > 0 }
    val all = keys + listOfNotNull(needContext?.let { "need_context" to it })
    // The maximum is at least 1, so the division below never divides by zero. With all counts at
    // 0, every bar is empty. With counts 2 and 4, maxN is 4 and the first bar fills half the
    // track.
    val maxN = (all.maxOf { it.second }).coerceAtLeast(1)
    Column(modifier = Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for ((k, n) in all) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    modifier = Modifier.width(72.dp),
                    text = voteLabel(k, true),
                    color = c.muted,
                    style = KcTheme.type.caption,
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(c.panelMuted),
                ) {
                    // The inner box fills a fraction of the grey track equal to n / maxN, coloured
                    // by the vote key.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(n.toFloat() / maxN)
                            .height(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(VoteColors.of(k)),
                    )
                }
                // The raw count is shown in a fixed-width column so that the bars line up across
                // rows.
                Text(
                    modifier = Modifier.width(32.dp).padding(start = 8.dp),
                    text = "$n",
                    color = c.text,
                    style = KcTheme.type.caption,
                )
            }
        }
    }
}

/* ===================== 观点区 ===================== */
@Composable
private fun OpinionsSection(ctx: JuryCtx, caseId: Long, refreshKey: Int, onChanged: () -> Unit) {
    // The anonymous discussion under a case: the list, a composer with an optional reply target,
    // and a report dialog. Likes, deletes, posts and reports run in this composable's coroutine
    // scope and write their errors into loadError. Successful changes bump refresh to reload the
    // list, and deletes and posts also call onChanged so that the parent refetches the case.
    val c = KcTheme.colors; val t = KcTheme.type
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // The list and the loading flag are remembered per caseId, so they reset when the case
    // changes. The draft, reply target, report target and error are not keyed and carry over.
    val items = remember(caseId) { mutableStateOf(emptyList<Opinion>()) }
    val loading = remember(caseId) { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf("") }
    val replyTo = remember { mutableStateOf<Opinion?>(null) }
    val reportTarget = remember { mutableStateOf<Opinion?>(null) }
    val refresh = remember { mutableIntStateOf(0) }   // 递增后重新加载观点
    val sending = remember { mutableStateOf(false) }

    // Reloads on a new case, on a bump of the local refresh counter, or on a parent tick arriving
    // as refreshKey. The loading flag is cleared after the first attempt and never set back to
    // true, so later reloads keep the old list on screen until new data arrives.
    LaunchedEffect(caseId, refresh.intValue, refreshKey) {
        runCatching { ctx.api.opinions(caseId) }
            .onSuccess { items.value = it; loadError.value = null }
            .onFailure { loadError.value = it.userMessage() }
        loading.value = false
    }

    Text("观点区", style = t.group, color = c.muted)

    // The checks run in order: loading, then error, then empty. An error from a like, delete, post
    // or report therefore replaces the whole list with its message until a later success clears
    // loadError.
    when {
        loading.value -> Text("正在加载观点…", style = t.secondary, color = c.muted)
        loadError.value != null -> Text(loadError.value!!, style = t.secondary, color = c.muted)
        items.value.isEmpty() -> Text("还没有观点。投过票的委员可以在这里匿名讨论。", style = t.secondary, color = c.subtle)
        else -> items.value.forEach { op ->
            OpinionRow(op,
                onReply = { replyTo.value = it },
                onLike = { o -> toggleOpinionLike(scope, ctx, o, refresh, loadError) },
                onDelete = { o -> deleteOpinion(scope, ctx, onChanged, refresh, o, loadError) },
                onReport = { reportTarget.value = it })
            // 回复缩进显示
            op.replies.forEach { r ->
                Box(Modifier.padding(start = 24.dp)) {
                    // Replying to a reply targets the top-level opinion op, not r, so the thread
                    // stays one level deep.
                    OpinionRow(r,
                        onReply = { replyTo.value = op },
                        onLike = { o -> toggleOpinionLike(scope, ctx, o, refresh, loadError) },
                        onDelete = { o -> deleteOpinion(scope, ctx, onChanged, refresh, o, loadError) },
                        onReport = { reportTarget.value = it })
                }
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        replyTo.value?.let { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("回复 ${r.alias}", style = t.caption, color = c.accent, modifier = Modifier.weight(1f))
                Text("取消", style = t.caption, color = c.muted, modifier = Modifier.clickable { replyTo.value = null })
            }
        }
        // Input longer than the configured maximum is cut with take(), so the draft never exceeds
        // maxLength characters.
        PlainField(draft.value, { draft.value = it.take(ctx.config.opinions.maxLength) },
            "说说你的看法（匿名，最多 ${ctx.config.opinions.maxLength} 字）", singleLine = false, minHeight = 56.dp)
        // The button is disabled while the draft is blank or a post is in flight, which prevents
        // double submits.
        PrimaryButton(if (sending.value) "发送中…" else "发表", {
            sending.value = true
            scope.launch {
                // The trimmed draft is posted, with the reply target's id or null. On success,
                // onChanged bumps the parent's tick, which also reaches this section as
                // refreshKey, and refresh is bumped as well. On failure, the draft and reply
                // target are kept so the user can send again.
                runCatching { ctx.api.postOpinion(caseId, draft.value.trim(), replyTo.value?.id) }
                    .onSuccess { draft.value = ""; replyTo.value = null; Haptics.confirm(view); onChanged(); refresh.intValue++; loadError.value = null }
                    .onFailure { loadError.value = it.userMessage() }
                sending.value = false
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = draft.value.isNotBlank() && !sending.value)
    }
    // A non-null report target is what opens the dialog; dismissing it sets the target back to
    // null.
    reportTarget.value?.let { op ->
        val reasons = ctx.config.opinions.reportReasons.ifEmpty {
            listOf("人身攻击", "泄露身份或隐私", "照抄违规原文", "与案件无关", "其他")
        }
        // Each reason is paired with itself, so the chosen value passed to the callback is the
        // reason text that is sent to reportOpinion.
        ChoiceDialog(
            "举报这条观点",
            reasons.map { it to it },
            null,
            { reason ->
                scope.launch {
                    // Success closes the dialog and reloads. Failure leaves the dialog open and
                    // puts the message in loadError.
                    runCatching { ctx.api.reportOpinion(op.id, reason, null) }
                        .onSuccess { reportTarget.value = null; refresh.intValue++; loadError.value = null }
                        .onFailure { loadError.value = it.userMessage() }
                }
            },
            { reportTarget.value = null },
        )
    }
}

/**
 * Sends the inverse of the liked flag as currently displayed, so a stale opinion object sends the
 * opposite of what the server holds. Only success reloads the list.
 */
private fun toggleOpinionLike(scope: CoroutineScope, ctx: JuryCtx, o: Opinion,
                        refresh: MutableIntState, error: MutableState<String?>?) {
    scope.launch {
        runCatching { ctx.api.likeOpinion(o.id, !o.liked) }
            .onSuccess { refresh.intValue++; error?.value = null }
            .onFailure { error?.value = it.userMessage() }
    }
}

private fun deleteOpinion(scope: CoroutineScope, ctx: JuryCtx,
                          onChanged: () -> Unit, refresh: MutableIntState, o: Opinion,
                          error: MutableState<String?>?) {
    scope.launch {
        runCatching { ctx.api.deleteOpinion(o.id) }
            .onFailure { error?.value = it.userMessage() }
        // onChanged and the reload run after both success and failure, so the case and the list
        // are refetched even when the delete failed.
        onChanged(); refresh.intValue++
    }
}

private fun opinionsOf(state: MutableState<List<Opinion>>): List<Opinion> = state.value

private fun flagOf(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun reasonTextOf(state: MutableState<String>): String = state.value

internal fun draftTextOf(state: MutableState<String>): String = state.value

internal fun chosenOpinionOf(state: MutableState<Opinion?>): Opinion? = state.value

private fun selectedOpinionOf(state: MutableState<Opinion?>): Opinion? = state.value

internal fun countOf(state: MutableIntState): Int = state.intValue

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onDeleteOpinion(
    scope: CoroutineScope,
    ctx: JuryCtx,
    reload: MutableIntState,
    selectedOpinion: MutableState<Opinion?>,
    it: Opinion,
) {
    // The selection is checked only after deleteOpinionJob's delete call returns.
    scope.launch { deleteOpinionJob(ctx, it, reload, selectedOpinion) }
}

private fun onDeleteOpinionThen(
    scope: CoroutineScope,
    ctx: JuryCtx,
    onDone: () -> Unit,
    reload: MutableIntState,
    selectedOpinion: MutableState<Opinion?>,
    it: Opinion,
) {
    scope.launch { deleteOpinionThenJob(ctx, it, onDone, reload, selectedOpinion) }
}

private fun chooseOpinion(opinion: Opinion, state: MutableState<Opinion?>, it: Opinion) {
    setChosenOpinion(state, opinion)
}

private fun onLikeOpinion(scope: CoroutineScope, ctx: JuryCtx, reload: MutableIntState, it: Opinion) {
    scope.launch { likeOpinion(ctx, it, reload) }
}

private fun onLikeOpinionThen(
    scope: CoroutineScope,
    ctx: JuryCtx,
    onDone: () -> Unit,
    reload: MutableIntState,
    it: Opinion,
) {
    scope.launch { likeOpinionThenJob(ctx, it, onDone, reload) }
}

private fun submitDraft(
    scope: CoroutineScope,
    confirming: MutableState<Boolean>,
    ctx: JuryCtx,
    caseId: Long,
    lastSent: MutableState<Long>,
    draft: MutableState<String>,
    view: View,
    onComplete: () -> Unit,
    reload: MutableIntState,
    selectedOpinion: MutableState<Opinion?>,
) {
    // The busy flag is raised synchronously, before the job is launched, so it is already true
    // when this call returns. The same state is handed to submitDraftJob.
    setBusy(confirming, true)
    // submitDraftJob lowers the same busy flag once the post finishes.
    scope.launch {
        submitDraftJob(ctx, caseId, lastSent, draft, view, onComplete, reload, selectedOpinion, confirming)
    }
}

private fun onReportOpinion(
    scope: CoroutineScope,
    selectedOpinion: MutableState<Opinion?>,
    ctx: JuryCtx,
    opinion: Opinion,
    opinions: MutableState<List<Opinion>>,
    reload: MutableIntState,
    reason: String,
) {
    // Runs synchronously, before the report job is launched, so the selection is updated ahead
    // of any work that job does.
    clearSelectedOpinion(selectedOpinion, null)
    scope.launch { reportOpinionJob(ctx, opinion, reason, opinions, reload) }
}

private fun setChosenOpinion(state: MutableState<Opinion?>, opinion: Opinion?) {
    state.value = opinion
}

private fun clearSelectedOpinion(state: MutableState<Opinion?>, opinion: Opinion?) {
    state.value = opinion
}

/** Deletes my [opinion] through [deleteOpinion]; a selection pointing at it is dropped. */
private suspend fun deleteOpinionJob(ctx: JuryCtx, opinion: Opinion, reload: MutableIntState, selected: MutableState<Opinion?>) {
    deleteOpinion(ctx, opinion, {}, reload)
    // The comparison is by id, so a selected opinion that is a different object with the same id
    // is also cleared.
    if (selected.value?.id == opinion.id) selected.value = null
}

private suspend fun deleteOpinionThenJob(
    ctx: JuryCtx,
    opinion: Opinion,
    onDone: () -> Unit,
    reload: MutableIntState,
    selected: MutableState<Opinion?>,
) {
    deleteOpinion(ctx, opinion, onDone, reload)
    if (selected.value?.id == opinion.id) selected.value = null
}

/** Toggles my like on [opinion] through [likeOpinion], then calls [onDone]. */
private suspend fun likeOpinionThenJob(ctx: JuryCtx, opinion: Opinion, onDone: () -> Unit, reload: MutableIntState) {
    likeOpinion(ctx, opinion, reload)
    // onDone runs after likeOpinion returns, on both its success and failure paths.
    onDone()
}

/**
 * Posts the draft on case [caseId], as a reply to the selected opinion when one is set. Success
 * clears the draft and the selection, stamps [lastSent] and reloads; [busy] drops either way.
 */
private suspend fun submitDraftJob(
    ctx: JuryCtx,
    caseId: Long,
    lastSent: MutableState<Long>,
    draft: MutableState<String>,
    view: View,
    onDone: () -> Unit,
    reload: MutableIntState,
    selected: MutableState<Opinion?>,
    busy: MutableState<Boolean>,
) {
    // Only a success clears the draft and the selection. A failure plays the reject haptic and
    // leaves both in place, so the user can send again.
    runCatching { ctx.api.postOpinion(caseId, draftTextOf(draft).trim(), chosenOpinionOf(selected)?.id) }
        .onSuccess {
            Haptics.confirm(view)
            draft.value = ""
            selected.value = null
            // Stamps the wall-clock time of the last successful post, in milliseconds.
            lastSent.value = System.currentTimeMillis()
            reload.intValue++
            onDone()
        }
        .onFailure { Haptics.reject(view) }
    // Runs after both outcomes, so the busy flag never stays raised after a finished post.
    setBusy(busy, false)
}

/** Reports [opinion] for [reason]; on success it leaves the shown list and the list reloads. */
private suspend fun reportOpinionJob(
    ctx: JuryCtx,
    opinion: Opinion,
    reason: String,
    opinions: MutableState<List<Opinion>>,
    reload: MutableIntState,
) {
    runCatching { ctx.api.reportOpinion(opinion.id, reason, null) }
        .onSuccess {
            // Filtering by id hides the reported row at once, before the reload triggered on the
            // next line returns. A failed report changes nothing and shows no message.
            opinions.value = opinions.value.filter { it.id != opinion.id }
            reload.intValue++
        }
}

// Draws one opinion in a jury case:
// its author line, tags, vote, body, like and reply actions, and the delete dialog.
@Composable
private fun OpinionRow(
    opinion: Opinion,
    onReply: (Opinion) -> Unit,
    onLike: (Opinion) -> Unit,
    onDelete: (Opinion) -> Unit,
    onReport: (Opinion) -> Unit,
) {
    val c = KcTheme.colors
    val t = KcTheme.type
    // The confirmation state belongs to each row, so only the row whose delete was tapped opens
    // the dialog.
    var confirmDelete by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.panel).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // "（我）" is appended when the opinion is mine.
            Text(opinion.alias + if (opinion.mine) "（我）" else "", style = t.secondary, color = c.text, fontWeight = FontWeight.W600)
            if (opinion.tier != null) Tag(tierLabel(opinion.tier), c.muted)
            if (opinion.vote != null) Tag(voteLabel(opinion.vote, true), VoteColors.of(opinion.vote))
            if (opinion.isNote) Tag("投票备注", c.subtle)
        }
        // Deleted and hidden opinions show a placeholder instead of the content and the like,
        // reply and delete or report actions. Any other state shows the full row.
        when (opinion.state) {
            "deleted" -> Text("这条观点已删除", style = t.secondary, color = c.subtle)
            "hidden" -> Text("这条观点被多位委员举报后折叠，等待管理员处理", style = t.secondary, color = c.subtle)
            else -> {
                opinion.replyToAlias?.let { Text("回复 $it", style = t.caption, color = c.accent) }
                Text(opinion.content.orEmpty(), style = t.body, color = c.text)
                Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(
                        if (opinion.liked) "已赞 ${opinion.likeCount}" else "赞 ${opinion.likeCount}",
                        style = t.caption,
                        color = if (opinion.liked) c.accent else c.muted,
                        modifier = Modifier.clickable(enabled = !opinion.mine) { onLike(opinion) },
                    )
                    Text("回复", style = t.caption, color = c.muted, modifier = Modifier.clickable { onReply(opinion) })
                    // My own opinions offer delete; everyone else's offer report instead.
                    if (opinion.mine) {
                        Text("删除", style = t.caption, color = c.danger, modifier = Modifier.clickable { confirmDelete = true })
                    } else {
                        Text("举报", style = t.caption, color = c.muted, modifier = Modifier.clickable { onReport(opinion) })
                    }
                }
            }
        }
    }
    if (confirmDelete) {
        DialogCard(title = "删除这条观点", onDismiss = { confirmDelete = false }) {
            Text("删除后别人就看不到了。", style = t.secondary, color = c.muted)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SoftButton("取消", { confirmDelete = false }, Modifier.weight(1f))
                // The dialog closes before onDelete is called, so it does not stay open while the
                // delete runs.
                PrimaryButton("删除", { confirmDelete = false; onDelete(opinion) }, Modifier.weight(1f), color = c.danger)
            }
        }
    }
}

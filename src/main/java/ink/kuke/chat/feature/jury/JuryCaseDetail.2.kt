package ink.kuke.chat.feature.jury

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
import androidx.compose.runtime.Composable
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
import ink.kuke.chat.ui.theme.KcTheme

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
        mutableStateOf(jc?.takeIf { it.myVote != null })
    }
    var error by remember { mutableStateOf<String?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    // Whether the mark-as-precedent editor dialog is open.
    var markPrecedent by remember { mutableStateOf(false) }

    // Keyed on tick as well as caseId. Each tick++ (retry, saved precedent, verdict event,
    // opinions callback) cancels any fetch in flight and starts a new one.
    LaunchedEffect(caseId, tick) {
        // Any failure leaves the shown detail as it is. The error is set only when nothing has
        // loaded yet, so a failed refresh keeps the older case on screen rather than replacing it
        // with an error block.
        runCatching { ctx.api.caseDetail(caseId) }
            .onSuccess { detail = it; error = null }
            .onFailure { if (detail == null) error = it.userMessage() }
    }
    // Refresh when a realtime event reports the verdict.
    LaunchedEffect(caseId) {
        // Collects for as long as this composable stays on screen. Every PanelVerdictReached event
        // bumps tick, whichever case it names, and so triggers a refetch.
        ctx.graph.realtime.events.collect { ev ->
            if (ev is RealtimeEvent.PanelVerdictReached) tick++
        }
    }

    val c = detail
    // Nothing to show yet. If a load failed, show the error with a retry that bumps tick;
    // otherwise show the loading text. Nothing below runs until a detail exists.
    if (c == null) {
        val err = error
        if (err != null) ErrorBlock(err) { tick++ } else CenterText("正在加载案件…")
        return
    }
    // Null when the case carries no vote of mine. The ruling card and the agreement line are then
    // skipped.
    val m = c.myVote

    // Mark-as-precedent editor; on save, close it and refresh the case.
    if (markPrecedent) {
        // A null initial opens the editor for a new precedent on this case. Refreshing after save
        // brings in c.precedent, so the card switches from "mark" to "view".
        PrecedentEditorDialog(
            ctx = ctx,
            pid = caseId,
            initial = null,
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
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.ok.copy(alpha = 0.12f))
                    .padding(12.dp),
            ) {
                // A negative value already prints its own "-", so only a "+" is added, and zero
                // counts as non-negative. For example, 5 gives "+5", -3 gives "-3" and 0 gives
                // "+0".
                val sign = if (reward.points >= 0) "+" else ""
                Text("$sign${reward.points} 风纪值（现在共 ${reward.total}）", color = colors.ok, style = type.rowTitle)
                for (it in reward.items) {
                    val s = if (it.points >= 0) "+" else ""
                    Text("${it.label}  $s${it.points}", color = colors.muted, style = type.caption)
                }
            }
        }

        // Quality-check items show the standard conclusion here in place of the progress card. The
        // precedent and opinion sections are also skipped for them.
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
                    // Optional parts are dropped when null. Outcome, level and category print as
                    // "X · L · C", and with no level this becomes "X · C".
                    val level = v.level?.let { " · ${levelText(it)}" } ?: ""
                    val cat = v.categoryLabel?.let { " · $it" } ?: ""
                    Text("标准结论：$out$level$cat", color = colors.text, style = type.secondary)
                    v.explanation?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = colors.muted, style = type.secondary)
                    }
                }
                // When agreed is null, neither the agreement line nor the disagreement line is
                // shown.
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
                    // Any scheme other than "v1" falls into the legacy branch.
                    if (schemeOf(m) == "v1") {
                        // v1 vote: standard broken, potency and self-picked level.
                        m.standard?.takeIf { it.isNotBlank() }?.let {
                            Text("标准：$it", color = colors.text, style = type.secondary)
                        }
                        m.potency?.let { Text("强度：${potencyLabel(it)}", color = colors.text, style = type.secondary) }
                        // Outside votes never show a self-picked level, even when selfPick is set.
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
                        // Only shown when the ladder points to violation and the pick was
                        // something else; a violation pick needs no such note.
                        if (m.altLevel == "violation" && m.picked != "violation") {
                            Text("但按升级阶梯应判「违规」", color = colors.warn, style = type.secondary)
                        }
                    }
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
                    if (v == null) {
                        // Falls back to "评审中" when the stage label comes back blank.
                        val stage = stageLabel(c.stage).ifBlank { "评审中" }
                        Text("$stage · 已有 ${c.votesCast} 张有效票", color = colors.text, style = type.body)
                        // Tally and outcome stay hidden until a verdict exists. Only the count of
                        // votes cast is shown before that.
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
                        // The note is appended after a colon only when one is present; otherwise
                        // just "已改判" is shown.
                        if (v.overturned) Text("已改判${v.overturnNote?.let { "：$it" } ?: ""}", color = colors.warn, style = type.secondary)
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
            val p = c.precedent
            // An existing precedent takes priority. The mark option is offered only when there is
            // none and canMarkPrecedent is set.
            if (p != null) {
                Card {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("判例", color = colors.muted, style = type.group)
                        Text("这个案件被标为判例，附有一段裁判要旨。", color = colors.muted, style = type.secondary)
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
                        SoftButton("标为判例", { markPrecedent = true })
                    }
                }
            }
        }

        // Case content (anonymized + context).
        Text("案件内容（已匿名）", color = colors.muted, style = type.group)
        // When content is no longer available, only the retention notice appears and the evidence
        // view is not built.
        if (!c.contentAvailable) {
            val days = ctx.config.rules.contentRetentionDays
            Text("定案超过 $days 天，案件内容已按规定清除，只保留结论。", color = colors.muted, style = type.secondary)
        } else {
            CaseEvidence(c.kind, c.messages, c.post, ctx.config.rules.contextNear)
        }

        // Opinions, where enabled and not a quality check.
        if (c.opinionsEnabled && !c.isQualityCheck) OpinionsSection(ctx, caseId, c.opinionCount) { tick++ }
    }
}

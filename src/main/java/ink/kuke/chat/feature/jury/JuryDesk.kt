/*
 * Runs the jury review desk screen. JuryDeskPage first works out from ctx.status whether the user
 * is locally blocked. If not, it fetches a case with ctx.api.nextCase in an effect, and every
 * increment of reloadKey re-runs that fetch. The page then shows one of three things: a
 * submitted-case page, an IdleView, or the case itself with CaseHeader, CaseEvidence and
 * VotePanel. VotePanel keeps a per-case draft and only calls onSubmit after a two-tap confirm.
 * submit sends the vote and then either opens the submitted page or bumps reloadKey to load the
 * next case.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.tasks.PrimaryButton
import ink.kuke.chat.feature.tasks.SoftButton
import ink.kuke.chat.feature.tasks.Tag
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast

/**
 * 评审台：领取案件、投票、下一件。
 * 没领到案件时显示空状态。
 */

// 每个案件的倒计时秒数
private const val COUNTDOWN_SECONDS = 45

/**
 * Vote kinds VotePanel keeps in its default mode; config options of any other kind are dropped
 * there.
 */
private val KnownKinds = setOf("clean", "violation", "abstain", "recuse")

@Composable
fun JuryDeskPage(ctx: JuryCtx) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val scope = rememberCoroutineScope()
    val view = LocalView.current

    val profile = ctx.status

    // current is the case on screen; deskIdle, when set, replaces the case with an IdleView even
    // if current is non-null.
    var current by remember { mutableStateOf<JuryCase?>(null) }
    var deskIdle by remember { mutableStateOf<DeskIdle?>(null) }
    var loading by remember { mutableStateOf(true) }
    // While submitted is non-null, the whole desk is replaced by the submitted-case page.
    var submitted by remember { mutableStateOf<Voted?>(null) }
    var submitting by remember { mutableStateOf(false) }
    var voteError by remember { mutableStateOf<String?>(null) }
    // flash holds a one-line result note shown above the next case; submit clears it at the start
    // of each vote.
    var flash by remember { mutableStateOf<String?>(null) }
    var continuous by rememberSaveable { mutableStateOf(false) }
    // Each increment restarts the fetch effect below; it is the only way to fetch again.
    var reloadKey by remember { mutableIntStateOf(0) }

    // 不在岗时进台直接落到明确状态
    val blocked: DeskIdle? = when {
        // The first matching branch wins, so a juror who is both restricted and cooling down sees
        // Restricted. A null profile gives no local block, but the fetch effect also waits for a
        // profile.
        profile == null -> null
        !profile.isJuror -> DeskIdle.NotJuror
        profile.restriction != null -> DeskIdle.Restricted(
            profile.restriction.message.ifBlank { "受处罚期间不能参与评审" },
        )
        remainingText(profile.cooldownUntil) != null -> DeskIdle.Cooldown(
            profile.cooldownUntil,
        )
        // A dailyLimit of 0 turns this check off; with a limit of 20 and 20 votes today the desk
        // shows Limit.
        profile.dailyLimit > 0 && profile.votedToday >= profile.dailyLimit -> DeskIdle.Limit(
            profile.dailyResetsAt,
        )
        else -> null
    }

    // 领取下一个案件
    LaunchedEffect(reloadKey, profile?.status, blocked == null) {
        // The effect re-runs when reloadKey, the profile status or the blocked/unblocked flag
        // changes. With no profile, loading stays at its initial true and the page stays blank.
        if (profile == null) return@LaunchedEffect
        // A local block is shown directly without calling the server.
        if (blocked != null) {
            deskIdle = blocked
            current = null
            loading = false
            return@LaunchedEffect
        }
        // Setting loading blanks the content area while the request runs.
        loading = true
        deskIdle = null
        try {
            val next = ctx.api.nextCase()
            current = next
            // A null result from nextCase means there is nothing to review, shown as Empty.
            if (next == null) deskIdle = DeskIdle.Empty
        } catch (e: Throwable) {
            // Cancellation is rethrown so a restarted effect stops quietly instead of showing a
            // Failed state.
            if (e is CancellationException) throw e
            current = null
            // Known server error codes map to the same idle states as the local checks, with times
            // read from the error's fields; any other error becomes Failed with userMessage.
            deskIdle = when (apiCode(e)) {
                "jury_daily_limit" -> DeskIdle.Limit(apiField(e, "resets_at"))
                "juror_restricted" -> DeskIdle.Restricted(e.message ?: "受处罚期间不能参与评审")
                "jury_cooldown" -> DeskIdle.Cooldown(apiField(e, "until"))
                "not_juror" -> DeskIdle.NotJuror
                else -> DeskIdle.Failed(userMessage(e))
            }
        }
        // Reached after both success and a mapped failure; a cancelled run skips it and the
        // restarted run sets it.
        loading = false
    }

    // 提交一票；连续评审时直接领下一件，否则进入确认页
    fun submit(case: JuryCase, vote: String, note: String, category: String?) {
        // Ignores taps while a vote is in flight; VotePanel also disables its buttons then.
        if (submitting) return
        submitting = true
        voteError = null
        flash = null
        scope.launch {
            runCatching { ctx.api.vote(case.caseId, vote, note, category) }
                .onSuccess { result ->
                    Haptics.confirm(view)
                    ctx.refresh()
                    val done = Voted(case.caseId, vote, result.settled, result.detail, result.reward)
                    // Recuse always takes the flash-and-reload path. Other votes open the
                    // submitted page unless continuous is on. In continuous mode a case whose
                    // detail has isQualityCheck true still opens the page.
                    if (vote != "recuse") {
                        if (!continuous) {
                            submitted = done
                            return@onSuccess
                        }
                        if (result.detail?.isQualityCheck == true) {
                            submitted = done
                            return@onSuccess
                        }
                    }
                    // Example: a clean vote in continuous mode that settles the case flashes the
                    // label plus the settled sentence, then the next case loads.
                    flash = if (vote == "recuse") {
                        "已回避${reviewNo(case.caseId)}，案件会改派给别的委员，不计入你的评审数。"
                    } else {
                        "${reviewNo(case.caseId)} 已提交：${voteLabel(vote)}。" +
                            (if (result.settled) "这一票让案件有了结论。" else "")
                    }
                    // Fetches the next case through the effect.
                    reloadKey++
                }
                .onFailure { e ->
                    Haptics.reject(view)
                    // These codes mean the juror's standing changed on the server, so status is
                    // refreshed and blocked can be recomputed.
                    if (apiCode(e) in setOf(
                            "recuse_limit", "juror_restricted", "jury_cooldown", "jury_daily_limit", "invalid_category",
                        )
                    ) {
                        ctx.refresh()
                    }
                    // Only these two codes get a reset time; slotResetText turns resets_at into
                    // text appended in full-width parentheses after the error message.
                    val reset = if (apiCode(e) in setOf("jury_daily_limit", "recuse_limit")) {
                        slotResetText(apiField(e, "resets_at"))
                    } else {
                        null
                    }
                    voteError = userMessage(e) + (reset?.let { "（$it）" } ?: "")
                }
            // Runs after either branch, re-enabling the panel.
            submitting = false
        }
    }

    // Copied to a local so the null check smart-casts.
    val voted = submitted
    // On the submitted page, "下一件" clears submitted and bumps reloadKey, which returns to the desk
    // and fetches the next case.
    if (voted != null) {
        KcPage(
            title = "${reviewNo(voted.caseId)} · 已提交",
            onBack = { ctx.back() },
            actions = {
                PrimaryButton(
                    "下一件",
                    onClick = {
                        submitted = null
                        reloadKey++
                    },
                    modifier = Modifier.padding(end = 8.dp),
                    color = c.fill,
                )
            },
        ) {
            CaseDetailBody(ctx, voted.caseId, voted.detail, voted.reward)
        }
        return
    }

    val jc = current
    KcPage(
        title = jc?.let { reviewNo(it.caseId) } ?: "评审台",
        onBack = { ctx.back() },
    ) {
        // While loading, an empty Box fills the page instead of any placeholder.
        if (loading) {
            Box(Modifier.fillMaxSize())
            return@KcPage
        }

        // With no case and no idle state this falls back to Empty. Because dailyLimit is a
        // non-null Int, showPractice is true exactly when a profile exists.
        if (jc == null || deskIdle != null) {
            // 空状态：明确告知，不占位
            IdleView(
                idle = deskIdle ?: DeskIdle.Empty,
                onRefresh = { reloadKey++ },
                onPractice = { ctx.go(JuryPage.Practice) },
                showPractice = profile?.dailyLimit != null,
            )
            return@KcPage
        }

        Column(Modifier.fillMaxSize()) {
            // The flash from the previous vote shows above the new case.
            flash?.let { Text(it, color = c.accent, style = t.caption) }
            CaseHeader(jc)
            // The case's content takes the room above the vote panel and scrolls when long.
            CaseEvidence(jc.kind, jc.messages, jc.post, ctx.config.rules.contextNear, Modifier.weight(1f).verticalScroll(rememberScrollState()))
            // The panel's callback sends the draft for the case currently shown.
            VotePanel(ctx, jc, submitting, voteError) { vote, note, category ->
                submit(jc, vote, note, category)
            }
        }
    }
}

/** 案件头：类型、送审来源、45 秒倒计时、过期时间。 */
@Composable
internal fun CaseHeader(jc: JuryCase) {
    val c = KcTheme.colors
    // Keyed by caseId, so each new case starts again from COUNTDOWN_SECONDS.
    var tick by remember(jc.caseId) { mutableIntStateOf(COUNTDOWN_SECONDS) }
    // Counts down once per second and stops at 0; a new caseId cancels this loop and starts a
    // fresh one.
    LaunchedEffect(jc.caseId) {
        while (tick > 0) {
            delay(1000)
            tick -= 1
        }
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Tag(text = kindLabel(jc.kind), color = c.accent)
        // 机器送审的案件单独标出
        if (jc.caseOrigin == "machine") {
            Tag(text = "机器送审", color = c.warn)
        }
        val label = if (tick > 0) "请在 ${tick}s 内完成" else "时间到了，尽快提交"
        // The text turns red from 10 seconds down to 0, so 11 is muted and 10 is red; the timer
        // never blocks submitting.
        Text(
            label,
            color = if (tick in 1..10 || tick == 0) c.danger else c.muted,
            style = KcTheme.type.caption,
        )
        // 过期就让给别人
        remainingText(jc.expiresAt)?.let {
            Text("· 超过 $it 会让给别人", color = c.subtle, style = KcTheme.type.caption)
        }
    }
}

/** 没有案件可评时的状态：不在岗 / 受罚 / 冷却 / 额度 / 空 / 失败。 */
@Composable
internal fun IdleView(
    idle: DeskIdle,
    onRefresh: () -> Unit,
    onPractice: () -> Unit,
    showPractice: Boolean,
) {
    val c = KcTheme.colors
    // Each idle state picks a fixed title and a body, some built from server-provided values.
    val (title, body) = when (idle) {
        DeskIdle.NotJuror -> "只有在任的风纪委员能评审" to
            "你可以先去练习场熟悉流程，或者回到风纪首页申请成为委员。"
        is DeskIdle.Restricted -> "受处罚期间不能评审" to idle.message
        is DeskIdle.Cooldown -> {
            // When remainingText returns null, the "about X left" clause is left out.
            val left = remainingText(idle.until)
            "暂时领不到新案件" to
                "近期弃权偏多，系统暂停发案${left?.let { "，约 $it 后恢复" } ?: ""}。" +
                "认真看完再判断，比选「拿不准」更有帮助。"
        }
        is DeskIdle.Limit -> {
            // slotResetText's text replaces the default recovery sentence when present; the
            // rolling-window sentence is appended in both cases.
            val reset = slotResetText(idle.resetsAt)
            "24 小时内的评审额度用完了" to
                (reset
                    ?: "最早投的那一票满 24 小时后会恢复名额。") +
                "评审上限按最近 24 小时滚动计算，不在零点清零。"
        }
        DeskIdle.Empty -> "现在没有等你评审的案件" to
            "有新案件时会在这里出现，也可以去练习场练练手。"
        is DeskIdle.Failed -> "案件领取失败" to idle.message
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(title, color = c.text, style = KcTheme.type.title)
        Text(
            body,
            modifier = Modifier.padding(top = 8.dp),
            color = c.muted,
            textAlign = TextAlign.Center,
            style = KcTheme.type.secondary,
        )
        Row(
            modifier = Modifier.padding(top = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Refresh is offered only for Failed and Empty; the other states show at most the
            // practice button.
            if (idle is DeskIdle.Failed || idle == DeskIdle.Empty) {
                SoftButton("刷新", onRefresh)
            }
            if (showPractice) SoftButton("去练习场", onPractice)
        }
    }
}

/** 投票区：选项、更多选项、确认后提交。 */
@Composable
fun VotePanel(
    ctx: JuryCtx,
    case: JuryCase,
    submitting: Boolean,
    error: String?,
    includeRecuse: Boolean = false,
    onSubmit: (vote: String, note: String, category: String?) -> Unit,
) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val config = ctx.config
    val profile = ctx.status

    // With includeRecuse, only clean and violation are kept, plus the config's recuse option or a
    // built-in fallback. Otherwise every KnownKinds option from config stays, recuse included if
    // configured.
    val votes = remember(config.votes, includeRecuse) {
        if (includeRecuse) {
            // 只保留 clean / violation，再补上回避
            val base = config.votes.filter { it.kind == "clean" || it.kind == "violation" }
            base + (config.votes.firstOrNull { it.kind == "recuse" }
                ?: VoteOption("recuse", "recuse", "主动回避"))
        } else {
            config.votes.filter { it.kind in KnownKinds }
        }
    }
    // Categories are used only when config.has("votes_v2") is true; otherwise the list is empty
    // and no category is ever sent.
    val categories = if (config.has("votes_v2")) config.categories else emptyList()
    // A null count means no recuse limit is known, so recuse is never hidden.
    val recuseLeft = profile?.recuseLeftToday

    // 每个案件一份新的草稿，换案件时重置
    var selected by remember(case.caseId) { mutableStateOf<String?>(null) }
    // With categories empty, this preselection is always null.
    var category by remember(case.caseId) {
        // 建议类别只在本台的类别里有时才预选
        mutableStateOf(case.suggestedCategory?.takeIf { id -> categories.any { it.key == id } })
    }
    var note by remember(case.caseId) { mutableStateOf("") }
    var confirmSend by remember(case.caseId) { mutableStateOf(false) }
    var panelOpen by remember(case.caseId) { mutableStateOf(false) }

    // chosen is null until an option is tapped, which drives the disabled submit button.
    val chosen = votes.firstOrNull { it.value == selected }
    val isRecuse = chosen?.kind == "recuse"
    // 只有判有问题且有类别可选时才带上类别
    val needCategory = chosen?.kind == "violation" && categories.isNotEmpty()
    // Clamped to at least 1 so the width ratio below never divides by zero; counts 3 and 6 give
    // bars of half and full width.
    val maxReasonCount = (case.reasons.maxOfOrNull { it.count } ?: 1).coerceAtLeast(1)

    // 今天的回避次数用完时不能再选回避
    fun blocked(option: VoteOption) = option.kind == "recuse" && recuseLeft != null && recuseLeft <= 0

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.panel)
            .border(1.dp, c.border)
            .imePadding()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // 把手 + 展开入口
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { panelOpen = !panelOpen }
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Equal weights on both sides keep the handle centred while the toggle text sits at
            // the right.
            Box(Modifier.weight(1f))
            Box(
                Modifier.size(36.dp, 4.dp).clip(RoundedCornerShape(2.dp))
                    .background(c.borderStrong),
            )
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                Text(
                    if (panelOpen) "收起" else "更多选项",
                    color = c.accent,
                    style = t.caption,
                )
            }
        }

        AnimatedVisibility(visible = panelOpen) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // 举报原因按最多的一项等比显示
                case.reasons.forEach { reason ->
                    Box(
                        Modifier
                            .fillMaxWidth(reason.count.toFloat() / maxReasonCount)
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(c.accent),
                    )
                }
                // Every option other than clean and violation is listed in the collapsible part; a
                // recuse option disappears once recuseLeft is 0 or less.
                votes.filter { it.kind != "clean" && it.kind != "violation" }.forEach { opt ->
                    if (!blocked(opt)) {
                        SoftButton(
                            opt.label.ifBlank { voteLabel(opt.value) },
                            {
                                // Picking an option here also drops out of the confirm step.
                                selected = opt.value
                                confirmSend = false
                            },
                        )
                    }
                }
                // Category buttons show only while a violation is chosen; a picked category is
                // kept but only sent while needCategory holds.
                if (needCategory) {
                    categories.forEach { cat ->
                        SoftButton(cat.label, { category = cat.key })
                    }
                }
                // Recuse takes no note; its submission sends an empty note.
                if (!isRecuse) {
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !submitting,
                    )
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The two main options are numbered from 1 in config order.
            votes.filter { it.kind == "clean" || it.kind == "violation" }.forEachIndexed { i, opt ->
                val isOn = selected == opt.value
                val tint = VoteColors.of(opt.value)
                Column(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 56.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isOn) tint.copy(alpha = 0.16f) else c.panelMuted)
                        .border(
                            1.5.dp,
                            if (isOn) tint else Color.Transparent,
                            RoundedCornerShape(12.dp),
                        )
                        .clickable(enabled = !submitting) {
                            selected = opt.value
                            // 改选就退出确认
                            confirmSend = false
                        }
                        .padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // 位置编号
                    Text("${i + 1}", color = c.subtle, style = t.caption)
                    // Falls back to the config label when voteLabel gives a blank string.
                    Text(
                        voteLabel(opt.value, true).ifBlank { opt.label },
                        color = if (isOn) tint else c.text,
                        fontWeight = if (isOn) FontWeight.W700 else FontWeight.W500,
                        style = t.secondary,
                    )
                }
            }
        }

        if (error != null) {
            Text(error, color = c.danger, style = t.secondary)
        }

        // Before any choice, the button uses the neutral fill colour.
        val tint = chosen?.let { VoteColors.of(it.value) } ?: c.fill
        // Order matters: no choice and in-flight submit override the confirm labels.
        val label = when {
            chosen == null -> "请先选择一个选项"
            submitting -> "提交中…"
            isRecuse && confirmSend -> "确认回避"
            confirmSend -> "确认提交"
            isRecuse -> "回避这个案件"
            else -> "提交：${chosen.label.ifBlank { voteLabel(chosen.value) }}"
        }

        // The warning shows only on the confirm step and names the chosen category when one is
        // sent.
        if (confirmSend && chosen != null && !submitting) {
            val hint = if (isRecuse) {
                "确认回避？回避后不能再查看这个案件。"
            } else {
                "提交后不能修改，并且会真实生效。" +
                    if (needCategory && category != null) {
                        "类别：${categories.firstOrNull { it.key == category }?.label ?: ""}。"
                    } else {
                        ""
                    }
            }
            Text(hint, color = c.muted, style = t.caption)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // "返回修改" only leaves the confirm step and keeps the selection.
            if (confirmSend && !submitting) {
                SoftButton(
                    "返回修改",
                    { confirmSend = false },
                    Modifier.weight(0.6f),
                )
            }
            // The first tap only enters the confirm step; the second calls onSubmit with the
            // trimmed note, and with the category only when needCategory holds.
            PrimaryButton(
                label,
                onClick = {
                    val v = chosen ?: return@PrimaryButton
                    if (!confirmSend) {
                        confirmSend = true
                    } else {
                        onSubmit(v.value, if (isRecuse) "" else note.trim(), if (needCategory) category else null)
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = chosen != null && !submitting,
                color = tint,
            )
        }
    }
}

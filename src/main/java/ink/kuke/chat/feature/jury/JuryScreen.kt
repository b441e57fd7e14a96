/*
 * Runs the jury feature in Compose: a top-level composable loads the jury config and the user's
 * status, caches both in the graph's screen cache, and keeps a stack of pages, drawing only the
 * top one. Every page gets one shared JuryCtx with the api, the config, the current status and the
 * refresh, go and back callbacks, so pages reload the status only through refresh and move only
 * through go and back. Each page keeps its own remembered state and fetches in a LaunchedEffect
 * keyed on a counter, and bumping that counter is how retry and "next" work. Actions run on the
 * page's coroutine scope, set a busy flag first and clear it after the call, whether it succeeds
 * or fails.
 */
package ink.kuke.chat.feature.jury

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.get
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.tasks.Card
import ink.kuke.chat.feature.tasks.CenterText
import ink.kuke.chat.feature.tasks.ErrorBlock
import ink.kuke.chat.feature.tasks.PlainField
import ink.kuke.chat.feature.tasks.PrimaryButton
import ink.kuke.chat.feature.tasks.SoftButton
import ink.kuke.chat.feature.tasks.Tag
import ink.kuke.chat.ui.components.ErrorState
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.components.KcLoading
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.components.UnreadBadge
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

/**
 * The jury feature: loads its config and my status, then shows one [JuryPage] at a time. Pages go
 * deeper through [JuryCtx.go] and come back through [JuryCtx.back] or the system back; back on the
 * first page leaves the feature.
 */
@Composable
fun JuryScreen(graph: AppGraph) {
    val nav = LocalAppNav.current
    val api = remember(graph) { JuryApi(graph.api) }
    // Starts from the cached config, so a later visit can draw at once while the fetch below
    // replaces it; status does the same under "jury.me".
    var config by remember { mutableStateOf(graph.screenCache.get<JuryConfig>("jury.config")) }
    var status by remember { mutableStateOf(graph.screenCache.get<JuryStatus>("jury.me")) }
    var configError by remember { mutableStateOf<String?>(null) }
    // Incrementing configTick or statusTick restarts the matching LaunchedEffect below, and that
    // is the only way either value is fetched again.
    var configTick by remember { mutableIntStateOf(0) }
    var statusTick by remember { mutableIntStateOf(0) }
    // The stack starts with Home and never empties, because both ways of removing an entry first
    // check size > 1, so stack.last() below always has an element.
    val stack = remember { mutableStateListOf<JuryPage>(JuryPage.Home) }

    // Runs on entry and again on each configTick change; success clears the error and rewrites the
    // cache, while failure leaves a cached config on screen because the error is only drawn when
    // there is no config at all.
    LaunchedEffect(configTick) {
        runCatching { api.config() }
            .onSuccess { config = it; configError = null; graph.screenCache.put("jury.config", it) }
            .onFailure { configError = it.userMessage() }
    }
    // A failed status fetch keeps the status already held.
    LaunchedEffect(statusTick) {
        // Also runs again whenever a page calls ctx.refresh, which bumps statusTick.
        runCatching { api.me() }.onSuccess { status = it; graph.screenCache.put("jury.me", it) }
    }
    // Enabled only while a page sits above Home, so on Home the system back goes to the handler
    // outside this screen and leaves the feature.
    BackHandler(enabled = stack.size > 1) { stack.removeAt(stack.lastIndex) }

    val cfg = config
    // No page can be drawn without a config; retry clears the error first, so KcLoading shows
    // while the bumped configTick refetches.
    if (cfg == null) {
        KcPage(title = "风纪", onBack = { nav.back() }) {
            val err = configError
            if (err != null) ErrorState(err, { configError = null; configTick++ }) else KcLoading()
        }
        return
    }
    // Rebuilt whenever config or status changes, so pages reading ctx.status see the fetch that
    // refresh started; go and back close over the same stack on every rebuild, and back pops when
    // a page is above Home, otherwise leaves through nav.back(), the same rule the BackHandler
    // keeps.
    val ctx = remember(graph, api, cfg, status) {
        JuryCtx(
            graph = graph,
            api = api,
            config = cfg,
            status = status,
            refresh = { statusTick++ },
            go = { stack.add(it) },
            back = { if (stack.size > 1) stack.removeAt(stack.lastIndex) else nav.back() },
        )
    }
    // Pages with an argument (postId, caseId, precedentId) take it from the stack entry itself, so
    // pushing the same page type with another id opens a separate view.
    val page = stack.last()
    // Keyed on the depth, so a page opened again over itself starts fresh.
    key(stack.size) {
        when (page) {
            JuryPage.Home -> JuryHomePage(ctx)
            JuryPage.Handbook -> JuryHandbookPage(ctx)
            JuryPage.Mine -> JuryMinePage(ctx)
            JuryPage.Hall -> JuryHallPage(ctx)
            JuryPage.Bulletin -> JuryBulletinPage(ctx)
            JuryPage.Exam -> JuryExamPage(ctx)
            JuryPage.Practice -> JuryPracticePage(ctx)
            JuryPage.Senior -> JurySeniorPage(ctx)
            JuryPage.Desk -> JuryDeskPage(ctx)
            JuryPage.Precedents -> JuryPrecedentsPage(ctx)
            JuryPage.Growth -> JuryGrowthPage(ctx)
            JuryPage.Ranking -> JuryRankingPage(ctx)
            is JuryPage.HallPost -> JuryHallPostPage(ctx, page.postId)
            is JuryPage.BulletinCase -> JuryPublicCasePage(ctx, page.caseId)
            is JuryPage.Precedent -> JuryPrecedentPage(ctx, page.precedentId)
            is JuryPage.MineCase -> JuryCaseDetailPage(ctx, page.caseId)
        }
    }
}

// ---- 首页 ----

/** The entries of the home page; a locked one shows its reason and does not open. */
private fun homeSections(config: JuryConfig, status: JuryStatus?, colors: KcColors): List<Section> {
    // True only when the status has loaded and says isJuror, so while status is null the Desk
    // entry stays locked with its reason. Entries returned as null (Senior without "panel", Exam
    // when neither available nor required, Practice, Precedents) are dropped by listOfNotNull, and
    // the list order is the order shown. The trailing number on Desk and Senior is the badge: for
    // example 2 panel cases and 1 appeal give Senior a badge of 3, and a null status gives 0 for
    // both.
    val juror = status?.isJuror == true
    return listOfNotNull(
        Section(JuryPage.Desk, "评审台", KcIcons.gavel, colors.accent, if (juror) null else "只有在任委员能评审", status?.availableCases ?: 0),
        if (config.has("panel")) Section(
            JuryPage.Senior, "资深合议", KcIcons.shieldCheck, colors.warn,
            if (status?.isSenior == true) null else "资深委员才能参与",
            (status?.senior?.panel ?: 0) + (status?.senior?.appeals ?: 0),
        ) else null,
        Section(JuryPage.Mine, "我的评审", KcIcons.history, colors.accent, if (status?.everJuror == true) null else "当过委员才有评审记录"),
        Section(JuryPage.Growth, "我的成长", KcIcons.award, colors.ok, null),
        if (status?.exam?.available == true || status?.examRequired == true) Section(JuryPage.Exam, "入门考试", KcIcons.checkSquare, colors.ok, null) else null,
        if (config.has("practice")) Section(JuryPage.Practice, "练习场", KcIcons.play, colors.ok, null) else null,
        Section(JuryPage.Bulletin, "公示栏", KcIcons.announcement, colors.warn, null),
        if (config.has("precedents")) Section(JuryPage.Precedents, "判例库", KcIcons.book, colors.warn, null) else null,
        Section(JuryPage.Hall, "议事厅", KcIcons.users, colors.accent, null),
        Section(JuryPage.Ranking, "排行榜", KcIcons.trophy, colors.star, null),
        Section(JuryPage.Handbook, "规则手册", KcIcons.scale, colors.muted, null),
    )
}

/** Home: my standing (and the application when I may apply), the jury's numbers, and the entries. */
@Composable
private fun JuryHomePage(ctx: JuryCtx) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val status = ctx.status
    // Shows the cached overview at once; because Home leaves composition when a deeper page is
    // pushed, this state and the fetch below start over each time Home comes back into view.
    var overview by remember { mutableStateOf(ctx.graph.screenCache.get<JuryOverview>("jury.overview")) }
    var applying by remember { mutableStateOf(false) }
    var applyError by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // A failed overview fetch is ignored, so the card keeps the cached value or stays hidden.
        runCatching { ctx.api.overview() }.onSuccess { overview = it; ctx.graph.screenCache.put("jury.overview", it) }
    }
    KcPage(title = "风纪", onBack = { ctx.back() }) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Status is null only before the first status fetch succeeds and while nothing
                    // is cached.
                    if (status == null) {
                        Text("正在加载…", color = c.muted, style = t.secondary)
                    } else {
                        Text(headline(status), color = c.text, style = t.title)
                        // The term length comes from the config rules, not from the status.
                        Text(statusText(status, ctx.config.rules.termDays), color = c.muted, style = t.secondary)
                        // The term end date is shown only to a current juror, even when an
                        // ex-juror's status still carries one.
                        if (status.isJuror) status.termEndsAt?.let {
                            Text("任期到 ${dateTimeText(it)}", color = c.subtle, style = t.caption)
                        }
                        status.reviewNote?.takeIf { it.isNotBlank() }?.let {
                            Text("管理员说明：$it", color = c.warn, style = t.secondary)
                        }
                        // The requirement list, exam notice and apply button all appear only when
                        // the status allows applying; each requirement shows a check or a cross
                        // from its ok flag, and the detail line only when it is not blank.
                        if (status.canApply) {
                            status.requirements.forEach { req ->
                                Row(verticalAlignment = Alignment.Top) {
                                    Text(if (req.ok) "✓" else "✗", Modifier.padding(end = 6.dp), color = if (req.ok) c.ok else c.danger, style = t.secondary)
                                    Column {
                                        Text(req.text, color = c.text, style = t.secondary)
                                        req.detail?.takeIf { it.isNotBlank() }?.let { Text(it, color = c.subtle, style = t.caption) }
                                    }
                                }
                            }
                            // An exam that is required and not yet passed holds the application back.
                            val examPending = status.examRequired && status.exam?.passed != true
                            if (examPending) Text("申请前需要先通过入门考试。", color = c.warn, style = t.caption)
                            // Enabled only when eligible, no required exam is pending and no
                            // request is running; for example eligible with examRequired true and
                            // exam.passed null gives examPending true, so the button stays
                            // disabled.
                            PrimaryButton(
                                if (applying) "提交中…" else "申请成为风纪委员",
                                {
                                    // applying is set before the launch, so the disabled button
                                    // blocks a second tap while the request runs.
                                    applying = true; applyError = null
                                    scope.launch {
                                        // On success the status is refetched through ctx.refresh,
                                        // and the new status decides whether the application block
                                        // still shows.
                                        runCatching { ctx.api.apply(null) }
                                            .onSuccess { Haptics.confirm(view); ctx.refresh() }
                                            .onFailure { Haptics.reject(view); applyError = it.userMessage() }
                                        // Cleared after either outcome, so a failed apply can be
                                        // tried again.
                                        applying = false
                                    }
                                },
                                Modifier.fillMaxWidth(),
                                enabled = status.eligible && !examPending && !applying,
                            )
                            // The last apply error stays under the button until the next attempt
                            // clears it.
                            applyError?.let { Text(it, color = c.danger, style = t.secondary) }
                        }
                    }
                }
            }
            // Drawn only once the cache or the fetch has given an overview; JuryOverviewContent
            // returns something that is invoked in place here.
            overview?.let { ov -> Card { JuryOverviewContent(ov, t, c)() } }
            Card {
                // Each unlocked row pushes its page through ctx.go; locked rows ignore taps in
                // SectionRow.
                homeSections(ctx.config, status, c).forEach { s -> SectionRow(s) { ctx.go(s.page) } }
            }
        }
    }
}

@Composable
private fun SectionRow(s: Section, onOpen: () -> Unit) {
    val c = KcTheme.colors
    val t = KcTheme.type
    Row(
        Modifier.fillMaxWidth().clickable(enabled = s.lockedReason == null, onClick = onOpen).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon sits on a circle of its own tint at 14% alpha.
        Box(Modifier.size(32.dp).clip(CircleShape).background(s.tint.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
            KcIcon(s.icon, s.tint, size = 18.dp)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            // Locked entries draw their label muted, and the reason appears below it.
            Text(s.label, color = if (s.lockedReason == null) c.text else c.muted, style = t.rowTitle)
            s.lockedReason?.let { Text(it, color = c.subtle, style = t.caption) }
        }
        // Takes the badge count from the Section; homeSections passes 0 to Desk and Senior when
        // status is null.
        UnreadBadge(s.badge)
    }
}

// ---- 练习场 ----

/** The vote choices of a practice or exam question: the clean and violation options of the config. */
private fun answerOptions(config: JuryConfig): List<Pair<String, String>> =
    config.votes.filter { it.kind == "clean" || it.kind == "violation" }
        .map { it.value to it.label.ifBlank { voteLabel(it.value) } }
        .ifEmpty { listOf("none", "l1", "l2", "l3").map { it to voteLabel(it) } }

@Composable
private fun AnswerChoices(options: List<Pair<String, String>>, chosen: String?, enabled: Boolean, onChoose: (String) -> Unit) {
    val c = KcTheme.colors
    // Every option gets an equal share of the row through weight(1f), so the row fits as many
    // buttons as there are options.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            val on = value == chosen
            // The chosen option is tinted with its VoteColors colour; when disabled the highlight
            // stays but taps are ignored.
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .background(if (on) VoteColors.of(value).copy(alpha = 0.16f) else c.panelMuted)
                    .clickable(enabled = enabled) { onChoose(value) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (on) VoteColors.of(value) else c.text, style = KcTheme.type.secondary, fontWeight = if (on) FontWeight.W600 else FontWeight.W400)
            }
        }
    }
}

/** The standard answer of a practice or exam question. */
@Composable
private fun StandardAnswerText(answer: StandardAnswer) {
    val c = KcTheme.colors
    // Missing parts become empty strings and present ones a " · x" suffix; for example a level
    // with no category gives the outcome label followed only by " · " and the level text.
    val level = answer.level?.let { " · ${levelText(it)}" } ?: ""
    val cat = answer.categoryLabel?.let { " · $it" } ?: ""
    Text("标准答案：${outcomeLabel(answer.outcome)}$level$cat", color = c.text, style = KcTheme.type.secondary)
    answer.explanation?.takeIf { it.isNotBlank() }?.let { Text(it, color = c.muted, style = KcTheme.type.secondary) }
}

/** Practice: one settled case at a time; answering shows the standard answer, then the next one. */
@Composable
private fun JuryPracticePage(ctx: JuryCtx) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    var next by remember { mutableStateOf<PracticeNext?>(null) }
    var answer by remember { mutableStateOf<PracticeAnswer?>(null) }
    var chosen by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    var tick by remember { mutableIntStateOf(0) }
    // Each tick fetches the next question and clears the last answer, choice and error; a failed
    // fetch keeps the current question on screen with the error under it.
    LaunchedEffect(tick) {
        runCatching { ctx.api.practiceNext() }
            .onSuccess { next = it; answer = null; chosen = null; error = null }
            .onFailure { error = it.userMessage() }
    }
    KcPage(title = "练习场", onBack = { ctx.back() }) {
        val n = next
        val q = n?.question
        when {
            // The full-page error shows only while no question data has loaded at all.
            n == null && error != null -> ErrorBlock(error!!, { tick++ })
            n == null -> CenterText("正在加载…")
            // A loaded result with no question means today's practice is used up; the reset text
            // is added on a new line only when slotResetText returns one.
            q == null -> CenterText(
                "今天的练习题做完了" + (slotResetText(n.resetsAt)?.let { "\n$it" } ?: ""),
            )
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // After answering, the counts come from the answer reply, which reflects this
                // answer, else from the question fetch; when neither has stats the suffix is
                // empty.
                val stats = (answer?.stats ?: n.stats)?.let { " · 已答 ${it.answered} 题，答对 ${it.correct} 题" } ?: ""
                Text("今天还能练 ${answer?.leftToday ?: n.leftToday} 题$stats", color = c.muted, style = t.caption)
                n.round?.let { Text("本轮 ${it.done}/${it.total}", color = c.subtle, style = t.caption) }
                Text("${kindLabel(q.kind)} · 举报理由：${reasonsText(q.reasons)}", color = c.text, style = t.secondary)
                if (q.answeredBefore) Text("这道题你以前答过", color = c.subtle, style = t.caption)
                CaseEvidence(q.kind, q.messages, q.post, ctx.config.rules.contextNear)
                // Choices are live only before an answer arrives and while no request is running,
                // so each question is answered once; after a failed send the choice stays
                // highlighted and answer is still null, so another tap retries.
                AnswerChoices(answerOptions(ctx.config), chosen, answer == null && !sending) { v ->
                    chosen = v; sending = true; error = null
                    scope.launch {
                        runCatching { ctx.api.practiceAnswer(q.questionId, v) }
                            .onSuccess { answer = it; if (it.correct) Haptics.confirm(view) else Haptics.reject(view) }
                            .onFailure { error = it.userMessage() }
                        sending = false
                    }
                }
                answer?.let { a ->
                    Text(if (a.correct) "答对了" else "和标准答案不一致", color = if (a.correct) c.ok else c.danger, style = t.rowTitle)
                    StandardAnswerText(a.answer)
                    // Bumping tick fetches the next question, which also clears answer and chosen.
                    PrimaryButton("下一题", { tick++ }, Modifier.fillMaxWidth())
                }
                error?.let { Text(it, color = c.danger, style = t.secondary) }
            }
        }
    }
}

// ---- 入门考试 ----

/** The entry exam: its rules and my attempts, the questions of an attempt, then the result. */
@Composable
private fun JuryExamPage(ctx: JuryCtx) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<ExamState?>(null) }
    var attempt by remember { mutableStateOf<ExamAttempt?>(null) }
    var result by remember { mutableStateOf<ExamResult?>(null) }
    // Answers are keyed by question number, so picking again for the same question replaces the
    // earlier choice and answers.size counts answered questions.
    val answers = remember { mutableStateMapOf<Int, String>() }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var tick by remember { mutableIntStateOf(0) }
    // Takes the attempt in progress from the exam state, so leaving and coming back resumes an
    // unfinished attempt.
    LaunchedEffect(tick) {
        runCatching { ctx.api.exam() }
            .onSuccess { state = it; attempt = it.active; error = null }
            .onFailure { error = it.userMessage() }
    }
    // Computed once per config object instead of on every recomposition.
    val options = remember(ctx.config) { answerOptions(ctx.config) }
    KcPage(title = "入门考试", onBack = { ctx.back() }) {
        val s = state
        val a = attempt
        val r = result
        // A result takes priority over an attempt, and an attempt over the exam info, so the
        // screen follows result, questions, then rules.
        when {
            r != null -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                ExamResultContent(r, t, c)()
                r.results.forEach { q ->
                    Card {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                "第 ${q.question} 题 · " + (if (q.correct) "答对" else "答错") +
                                    " · 你选了：${q.yourVote?.let { voteLabel(it) } ?: "没答"}",
                                color = if (q.correct) c.ok else c.danger,
                                style = t.secondary,
                            )
                            StandardAnswerText(q.answer)
                        }
                    }
                }
                // Clears the result, refetches the status since passing can change what home
                // allows, and reloads the exam state.
                SoftButton("返回", { result = null; ctx.refresh(); tick++ }, Modifier.fillMaxWidth())
            }
            a != null -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                a.expiresAt?.let { Text("请在 ${dateTimeText(it)} 前交卷", color = c.warn, style = t.caption) }
                a.questions.forEach { q ->
                    Card {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("第 ${q.question} 题 · ${kindLabel(q.kind)} · 举报理由：${reasonsText(q.reasons)}", color = c.text, style = t.secondary)
                            CaseEvidence(q.kind, q.messages, q.post, ctx.config.rules.contextNear)
                            // Answer buttons are locked while the paper is being submitted.
                            AnswerChoices(options, answers[q.question], !busy) { answers[q.question] = it }
                        }
                    }
                }
                error?.let { Text(it, color = c.danger, style = t.secondary) }
                // Submitting does not require every question to be answered; the label shows the
                // count, for example 3 of 5.
                PrimaryButton(
                    if (busy) "提交中…" else "交卷（已答 ${answers.size}/${a.questions.size}）",
                    {
                        busy = true; error = null
                        scope.launch {
                            // toMap sends a copy, so the map can be cleared in onSuccess without
                            // touching what was sent; on failure the attempt and answers stay so
                            // the user can submit again.
                            runCatching { ctx.api.examSubmit(a.attemptId, answers.toMap()) }
                                .onSuccess { result = it; attempt = null; answers.clear() }
                                .onFailure { error = it.userMessage() }
                            busy = false
                        }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !busy,
                )
            }
            // The full-page error shows only when exam state never loaded; later errors print
            // under the button instead.
            s == null && error != null -> ErrorBlock(error!!, { tick++ })
            s == null -> CenterText("正在加载…")
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Card(Modifier.padding(16.dp)) { ExamInfoContent(s, t, c)() }
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    when {
                        // Checked in order: a passed exam shows no button, then unavailable, then
                        // not eligible, and only the remaining case can start.
                        s.passed -> Unit
                        !s.available -> Text("现在还不能参加考试", color = c.muted, style = t.secondary)
                        !s.eligible -> Text("你还不满足参加考试的条件", color = c.muted, style = t.secondary)
                        else -> PrimaryButton(
                            if (busy) "正在出题…" else "开始考试",
                            {
                                busy = true; error = null
                                scope.launch {
                                    // A new attempt clears answers left from any earlier attempt.
                                    runCatching { ctx.api.examStart() }
                                        .onSuccess { attempt = it; answers.clear() }
                                        .onFailure { error = it.userMessage() }
                                    busy = false
                                }
                            },
                            Modifier.fillMaxWidth(),
                            enabled = !busy,
                        )
                    }
                    error?.let { Text(it, color = c.danger, style = t.secondary) }
                }
            }
        }
    }
}

// ---- 资深合议 ----

/** Senior work: panel cases handed up by the jury, and appeals against penalties. */
@Composable
private fun JurySeniorPage(ctx: JuryCtx) {
    // The tab is a plain string; switching tabs removes the other desk from composition, so its
    // loaded case and typed input are dropped.
    var tab by remember { mutableStateOf("panel") }
    KcPage(title = "资深合议", onBack = { ctx.back() }) {
        Column(Modifier.fillMaxSize()) {
            FilterChips(listOf("panel" to "合议", "appeals" to "复审", "mine" to "我的复审"), tab) { tab = it }
            Box(Modifier.weight(1f)) {
                when (tab) {
                    "panel" -> PanelDesk(ctx)
                    "appeals" -> AppealDesk(ctx)
                    else -> AppealHistory(ctx)
                }
            }
        }
    }
}

/** The appeal reviews I voted on, with their outcomes, a page at a time. */
@Composable
private fun AppealHistory(ctx: JuryCtx) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val scope = rememberCoroutineScope()
    // rows, total and loadingMore are held as State objects, not delegated, because
    // AppealHistoryLoadMore receives them and writes later pages into them.
    val rows = remember { mutableStateOf<List<AppealMineItem>>(emptyList()) }
    val total = remember { mutableIntStateOf(0) }
    val loadingMore = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // Fetches the first page with 0; later pages are appended by the load-more item.
        runCatching { ctx.api.appealsMine(0) }
            .onSuccess { rows.value = it.items; total.intValue = it.total }
            .onFailure { error = it.userMessage() }
    }
    val list = rows.value
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(key = "caption") { AppealHistoryCaption(t, c) }
        error?.let { item(key = "error") { Text(it, color = c.danger, style = t.secondary) } }
        // The empty note is hidden when the first fetch failed, so the error is not followed by a
        // misleading "none yet".
        if (list.isEmpty() && error == null) item(key = "empty") { Text("还没有参与过复审", color = c.subtle, style = t.secondary) }
        // Keyed by reviewId, so appended pages keep the existing rows' identity in the lazy list.
        items(list.size, key = { list[it].reviewId }) { i -> with(AppealHistoryItemContent(list, c, t)) { Content(i) } }
        // The load-more row stays while fewer rows are held than the total, for example 20 of 45.
        if (list.size < total.intValue) item(key = "more") { AppealHistoryLoadMore(scope, ctx, loadingMore, rows, total) }
    }
}

/** The next panel case with why it came up, the jury's tally and opinions, and the vote panel. */
@Composable
private fun PanelDesk(ctx: JuryCtx) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    var pc by remember { mutableStateOf<PanelCase?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    var voteError by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf<PanelDone?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // Every reload marks loading before fetching; a failure also drops the held case, so the error
    // branch below is reached.
    LaunchedEffect(reload) {
        loading = true
        runCatching { ctx.api.panelNext() }
            .onSuccess { pc = it; error = null }
            .onFailure { pc = null; error = it.userMessage() }
        loading = false
    }
    val d = done
    val p = pc
    // A finished vote shows its result first; the spinner shows only when no case is held, and the
    // error comes before the empty state.
    when {
        d != null -> Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) { CaseDetailBody(ctx, d.caseId, d.detail, d.reward) }
            // Resets everything before bumping reload, so the spinner shows at once instead of the
            // old case.
            PrimaryButton("下一件", { done = null; pc = null; loading = true; reload++ }, Modifier.fillMaxWidth().padding(16.dp))
        }
        loading && p == null -> CenterText("正在领取案件…")
        error != null -> ErrorBlock(error!!, { reload++ })
        p == null -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Text("现在没有等你合议的案件", color = c.muted, style = t.secondary)
            SoftButton("刷新", { reload++ }, Modifier.padding(top = 12.dp))
        }
        else -> Column(Modifier.fillMaxSize()) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("${reviewNo(p.caseId)} · ${panelReasonLabel(p.origin.reason)}", color = c.text, style = t.rowTitle)
                // remainingText can return null, and then the "time left" part is left out.
                Text(
                    "${p.panel.seats} 位资深委员合议，已有 ${p.panel.votesCast} 票" +
                        (remainingText(p.panel.expiresAt)?.let { " · 还剩 $it" } ?: ""),
                    color = c.muted,
                    style = t.caption,
                )
                // The original tally appears only when the origin carries one.
                p.origin.tally?.let { Text("原审票数", color = c.muted, style = t.group); TallyBars(it) }
                CaseEvidence(p.kind, p.messages, p.post, ctx.config.rules.contextNear)
                if (p.origin.opinions.isNotEmpty()) {
                    Text("原审观点", color = c.muted, style = t.group)
                    p.origin.opinions.forEach { o ->
                        Text("${o.alias}：${o.content.orEmpty()}", color = c.text, style = t.secondary)
                    }
                }
            }
            // The panel vote panel also offers recusal; the callback hands over the chosen vote,
            // note and category.
            VotePanel(ctx, p.asCase(), submitting, voteError, includeRecuse = true) { vote, note, category ->
                submitting = true; voteError = null
                scope.launch {
                    runCatching { ctx.api.panelVote(p.caseId, vote, note, category) }
                        .onSuccess { r ->
                            Haptics.confirm(view)
                            // The status is refetched so the home badges and senior counts follow
                            // the vote.
                            ctx.refresh()
                            // Setting done switches this desk to the case detail with the settled
                            // flag and reward from the reply.
                            done = PanelDone(p.caseId, vote, r.settled, r.detail, r.reward)
                        }
                        .onFailure { Haptics.reject(view); voteError = it.userMessage() }
                    submitting = false
                }
            }
        }
    }
}

/** The next appeal review: what was penalised and why it is appealed, then my vote on it. */
@Composable
private fun AppealDesk(ctx: JuryCtx) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    var review by remember { mutableStateOf<AppealReview?>(null) }
    // loading, error, done, expanded and reload are State objects, not delegated, because
    // AppealVoteAction receives and writes them after a vote.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val done = remember { mutableStateOf<String?>(null) }
    val expanded = remember { mutableStateOf<Set<String>?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    var vote by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }
    // This effect only clears loading; callers must set loading to true before bumping reload, or
    // the old review stays visible during the fetch.
    LaunchedEffect(reload.intValue) {
        runCatching { ctx.api.appealNext() }
            .onSuccess { review = it; vote = null; note = ""; error.value = null }
            .onFailure { error.value = it.userMessage() }
        loading.value = false
    }
    val r = review
    when {
        loading.value -> CenterText("正在领取复审…")
        // The full error shows only when no review is held; otherwise the error prints above the
        // submit button.
        r == null && error.value != null -> ErrorBlock(error.value!!, { loading.value = true; reload.intValue++ })
        r == null -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // The message from the last vote stays shown above the empty state, so the result of
            // the final review is still visible.
            done.value?.let { Text(it, color = c.ok, style = t.secondary) }
            Text("现在没有等你复审的申诉", color = c.muted, style = t.secondary)
            SoftButton("刷新", { loading.value = true; reload.intValue++ }, Modifier.padding(top = 12.dp))
        }
        else -> Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            done.value?.let { Text(it, color = c.ok, style = t.secondary) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("复审 #${r.reviewId}", color = c.text, style = t.rowTitle)
                Tag(if (r.reconsider) "举报复议" else "申诉复审", c.accent)
            }
            if (r.reconsider) {
                // For a reconsideration the original verdict line replaces the penalty line, and
                // each is shown only if present.
                r.verdict?.let { Text("原结论：${outcomeLabel(it.outcome)} · ${sourceLabel(it.source)} · ${dateTimeText(it.closedAt)}", color = c.muted, style = t.caption) }
                r.reconsiderText?.takeIf { it.isNotBlank() }?.let { Text("举报人的复议理由：$it", color = c.text, style = t.secondary) }
            } else {
                Text(
                    listOfNotNull(r.categoryLabel ?: "处罚", r.level?.let { levelText(it) }, penaltyLabel(r.penalty)).joinToString(" · ") +
                        " · " + penaltySourceLabel(r.source),
                    color = c.muted,
                    style = t.caption,
                )
                r.appealText?.takeIf { it.isNotBlank() }?.let { Text("申诉理由：$it", color = c.text, style = t.secondary) }
            }
            // The first argument tells the body whether there is any evidence, messages or a post,
            // to show.
            AppealReviewBodyContent(r.messages.isNotEmpty() || r.post != null, r, ctx, c, t).Content()
            // The extra note is added only for reviews whose source is "machine".
            if (r.source == "machine") AppealReviewNoteContent(t, c).Content()
            r.origin?.tally?.let { TallyBars(it) }
            // A reconsideration offers two choices and an appeal three; vote holds one of these
            // strings and is reset when the next review loads.
            val choices = if (r.reconsider) listOf("uphold", "overturn") else listOf("uphold", "reduce", "revoke")
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                choices.forEach { v ->
                    val on = vote == v
                    Box(
                        Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                            .background(if (on) c.accentSoft else c.panelMuted)
                            .clickable { vote = v }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(appealVoteLabel(v, r.reconsider), color = if (on) c.accent else c.text, style = t.secondary)
                    }
                }
            }
            // The note is cut to the configured opinion length as it is typed, so longer pasted
            // text is truncated.
            PlainField(note, { note = it.take(ctx.config.opinions.maxLength) }, "写下你的理由（选填）", singleLine = false, minHeight = 64.dp)
            error.value?.let { Text(it, color = c.danger, style = t.secondary) }
            PrimaryButton(
                "提交",
                {
                    // Does nothing without a vote, the same rule as the button's enabled flag.
                    val v = vote ?: return@PrimaryButton
                    done.value = null
                    // Clears the last result message, then builds AppealVoteAction with the shared
                    // states and calls it with the vote, the trimmed note, null and an empty
                    // string.
                    AppealVoteAction(r, scope, error, done, ctx, view, loading, expanded, reload)(v, note.trim(), null, "")
                },
                Modifier.fillMaxWidth(),
                enabled = vote != null,
            )
        }
    }
}

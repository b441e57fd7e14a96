/*
 * Compose screens for the jury precedent library: a list filtered by category chips with
 * pull-to-refresh, a detail page for one precedent, and a dialog that creates or edits one. Each
 * screen keeps its own state in remembered holders and reloads by bumping an integer tick that
 * keys a LaunchedEffect, so a retry, a refresh or a save all restart the same fetch. The list page
 * hands its state holders to JuryPrecedentsPageBody, which reads and writes them for rendering and
 * for the load-more footer. The screenCache entry "jury.precedents" is read when the list opens,
 * written after an unfiltered load, and removed after a revoke.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.tasks.Card
import ink.kuke.chat.feature.tasks.CenterText
import ink.kuke.chat.feature.tasks.ConfirmDialog
import ink.kuke.chat.feature.tasks.DialogCard
import ink.kuke.chat.feature.tasks.ErrorBlock
import ink.kuke.chat.feature.tasks.PlainField
import ink.kuke.chat.feature.tasks.PrimaryButton
import ink.kuke.chat.feature.tasks.SoftButton
import ink.kuke.chat.feature.tasks.Tag
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import android.view.View
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

/**
 * The MIN limits are checked against trimmed text in the editor's validity test; the MAX limits
 * are enforced by truncating input as it is typed and appear in the counters.
 */
private const val TITLE_MIN = 4
private const val TITLE_MAX = 60
private const val SUMMARY_MIN = 20
private const val SUMMARY_MAX = 1000

/**
 * Only the exact value "admin" gets the admin label; every other value, including an unknown one,
 * is shown as marked by a senior member.
 */
private fun precedentBy(by: String): String =
    if (by == "admin") "管理员标注" else "资深委员标注"

@Composable
private fun OutcomeTag(outcome: String, level: Int?) {
    val colors = KcTheme.colors
    // The level suffix is appended only when a level exists: with level null the tag is just the
    // outcome label; with a level it reads "<outcome> · <level name>".
    val label = outcomeLabel(outcome) + if (level == null) "" else " · ${levelName(level)}"
    // Only outcome "violation" gets the danger color; every other outcome string is drawn in the
    // ok color.
    Tag(label, if (outcome == "violation") colors.danger else colors.ok, Modifier, true)
}

// ---- 判例库 ----

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JuryPrecedentsPage(ctx: JuryCtx) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val scope = rememberCoroutineScope()
    // These are kept as State objects rather than only delegated vars so the same holders can be
    // passed to JuryPrecedentsPageBody, which reads and writes them directly.
    val categoryState = remember { mutableStateOf("") }
    var category by categoryState
    val rowsState = remember {
        // Seeds the list from the cached unfiltered page so it appears at once; only items are
        // taken, so total stays 0 and the load-more footer stays hidden until the fetch below
        // finishes.
        mutableStateOf((ctx.graph.screenCache.get("jury.precedents") as PrecedentPage?)?.items ?: emptyList())
    }
    var rows by rowsState
    val totalState = remember { mutableIntStateOf(0) }
    var total by totalState
    // Starts in the loading state only when nothing was cached, so a cached list is shown while
    // the fresh copy loads instead of a spinner.
    val loadingState = remember { mutableStateOf(rows.isEmpty()) }
    var loading by loadingState
    var refreshing by remember { mutableStateOf(false) }
    val loadingMoreState = remember { mutableStateOf(false) }
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val tickState = remember { mutableIntStateOf(0) }
    var tick by tickState

    // Keyed on category and tick: changing either cancels any request in flight and fetches again
    // with a first argument of 0, replacing rows and total rather than appending.
    LaunchedEffect(category, tick) {
        runCatching { ctx.api.precedents(0, category) }
            .onSuccess {
                rows = it.items
                total = it.total
                err = null
                // 只缓存不带分类筛选的首页
                if (category.isEmpty()) ctx.graph.screenCache.put("jury.precedents", it)
            }
            .onFailure { if (it is CancellationException) throw it; err = it.userMessage() }
        // Cleared after both success and failure so the spinner and the pull indicator always
        // stop.
        loading = false
        refreshing = false
    }

    KcPage(
        title = "判例库",
        onBack = { ctx.back() },
        subtitle = "同类情况该怎么判",
    ) {
        Column(Modifier.fillMaxSize()) {
            val cats = ctx.config.categories
            if (cats.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The empty key is prepended as the "all" chip; an empty category means no
                    // filter, which is also what the cache write and the empty-list text test for.
                    listOf("" to "全部").plus(cats.map { it.key to it.label }).forEach { (key, label) ->
                        val on = key == category
                        Box(
                            Modifier.clip(RoundedCornerShape(16.dp))
                                .background(if (on) colors.accentSoft else colors.panelMuted)
                                .clickable { category = key; loading = true; tick++ }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        ) {
                            Text(
                                label,
                                style = type.secondary,
                                color = if (on) colors.accent else colors.muted,
                                fontWeight = if (on) FontWeight.W600 else FontWeight.W400,
                            )
                        }
                    }
                }
            }
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = { refreshing = true; tick++ },
                modifier = Modifier.weight(1f),
            ) {
                JuryPrecedentsPageBody(
                    ctx, type, colors, scope,
                    loadingState, errState, rowsState, tickState, categoryState, totalState, loadingMoreState,
                )
            }
        }
    }
}

// ---- 判例详情 ----

@Composable
fun JuryPrecedentPage(ctx: JuryCtx, precedentId: Long) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // Keyed on precedentId so a different id starts from no detail instead of briefly showing the
    // old one.
    var detail by remember(precedentId) { mutableStateOf<PrecedentDetail?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var gone by remember { mutableStateOf(false) }
    var tick by remember { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf(false) }
    var confirmRevoke by remember { mutableStateOf(false) }
    val actionErrorState = remember { mutableStateOf<String?>(null) }
    var actionError by actionErrorState

    LaunchedEffect(precedentId, tick) {
        runCatching { ctx.api.precedent(precedentId) }
            .onSuccess { detail = it; err = null }
            .onFailure {
                // gone is true only for an ApiException with status 404; any other failure resets
                // it to false and falls through to the retryable error block.
                gone = (it as? ApiException)?.status == 404
                err = it.userMessage()
            }
    }

    KcPage(
        title = "判例 #$precedentId",
        onBack = { ctx.back() },
        subtitle = "规则手册 · 判例库",
    ) {
        val d = detail
        when {
            // Checked before the error branch because a 404 also sets err; with detail already
            // loaded, a failed reload keeps the old detail on screen.
            d == null && gone -> CenterText("这个判例不存在\n它可能已经被撤销了。")
            d == null && err != null -> ErrorBlock(err!!, { tick++ })
            d == null -> CenterText("正在加载…")
            else -> {
                Column(
                    Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Card { JuryPrecedentSummary(type, colors, d) }

                    Card {
                        JuryPrecedentInfo(d, type, colors, ctx)
                    }

                    Text("案件内容", style = type.group, color = colors.muted)
                    // 优先展示匿名后的案件原文，其次是公开内容，都没有时说明不展示的原因
                    d.case?.let { detailCase ->
                        Text("已匿名 · 只有在任委员能看到这一块",
                            style = type.caption,
                            color = colors.subtle,
                        )
                        CaseEvidence(d.kind, detailCase.messages, detailCase.post, ctx.config.rules.contextNear)
                    } ?: d.content?.let { postContent ->
                        Column(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(colors.panel)
                                .padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(
                                postContent.text ?: "这篇动态没有文字",
                                style = type.body,
                                color = if (postContent.text == null) colors.subtle else colors.text,
                            )
                            if (postContent.imageCount > 0) {
                                Text("原文带 ${postContent.imageCount} 张图片，图片一律不公示。",
                                    style = type.caption,
                                    color = colors.muted,
                                )
                            }
                        }
                    } ?: run {
                        // Any reason other than the four listed values, including null, falls to
                        // the group-chat text.
                        val (title, hint) = when (d.contentHiddenReason) {
                            "overturned" -> "结论已被改判，内容已撤下" to ""
                            "clean" -> "认定不违规，不公示内容" to "把原文挂出来等于公开「此人被举报过」。"
                            "sensitive" -> "涉及隐私，不公示内容" to "内容本身可能包含他人的个人信息。"
                            "unpublished" -> "案件还没有公示，暂时不展示内容" to
                                "案件定案满 ${ctx.config.rules.publishDelayHours} 小时、且没有待处理的申诉之后才进公示栏。"
                            else -> "群聊消息不公示内容" to "为了保护群聊隐私，只公示结论，不展示消息原文。"
                        }
                        Column(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(colors.panelMuted)
                                .padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(title, style = type.rowTitle, color = colors.text)
                            Text(
                                "$hint 判例的裁判要旨不受影响，照常可读。".trim(),
                                style = type.secondary,
                                color = colors.muted,
                            )
                        }
                    }

                    // The edit and revoke actions are offered only when the server marks the
                    // precedent as the viewer's own.
                    if (d.mine) {
                        Text("这是你标注的判例", style = type.group, color = colors.muted)
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            SoftButton("修改", { editing = true }, Modifier.weight(1f))
                            SoftButton("撤销判例", { confirmRevoke = true }, Modifier.weight(1f), danger = true)
                        }
                        // Filled by revokePrecedent through actionErrorState when withdrawing
                        // fails.
                        actionError?.let { Text(it, style = type.secondary, color = colors.danger) }
                    }
                }
            }
        }
    }

    // Opened only once a detail is loaded; passing caseId as null with the detail puts the dialog
    // in edit mode, and a save bumps tick so this page refetches.
    if (editing) detail?.let {
        PrecedentEditorDialog(ctx, caseId = null, editing = it, onDismiss = { editing = false }, onSaved = { editing = false; tick++ })
    }
    // The confirm dialog is closed before the request starts; the outcome is handled by
    // revokePrecedent in this page's coroutine scope.
    if (confirmRevoke) detail?.let { d ->
        ConfirmDialog(
            "撤销这个判例？",
            "撤销后它会从判例库和练习场的题库里拿掉，" +
                "案件本身的结论不受影响。",
            "撤销",
            onConfirm = {
                confirmRevoke = false
                scope.launch { revokePrecedent(ctx, d, view, actionErrorState) }
            },
            onDismiss = { confirmRevoke = false },
        )
    }
}

// ---- 标注editor ----

@Composable
fun PrecedentEditorDialog(
    ctx: JuryCtx,
    caseId: Long?,
    editing: PrecedentDetail?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val scope = rememberCoroutineScope()
    val view = LocalView.current

    // The fields are seeded once from the precedent being edited, or left empty for a new one.
    val titleState = remember { mutableStateOf(editing?.title ?: "") }
    var title by titleState
    val sumState = remember { mutableStateOf(editing?.summary ?: "") }
    var sum by sumState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState

    // 标题和要旨都要达到最短长度；修改时至少要改动其中一项
    val valid = title.trim().length >= TITLE_MIN && sum.trim().length >= SUMMARY_MIN &&
        (editing == null || title.trim() != editing.title || sum.trim() != editing.summary)

    DialogCard(onDismiss, if (editing == null) "标为判例" else "修改判例") {
        Column(
            Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The counter shows the untrimmed length, while the minimum checks above use trimmed
            // text, so spaces count here but not toward validity.
            Text("标题 · ${title.length}/$TITLE_MAX", style = type.group, color = colors.muted)
            // Input beyond TITLE_MAX characters is cut off, so pasting longer text keeps only the
            // first 60 characters.
            PlainField(title, { title = it.take(TITLE_MAX) }, "一句话说清这个案件确立的尺度")
            Text("裁判要旨 · ${sum.length}/$SUMMARY_MAX", style = type.group, color = colors.muted)
            PlainField(
                sum, { sum = it.take(SUMMARY_MAX) },
                "这类情况怎么判、看的是哪几点、什么时候该加重或从轻",
                Modifier,
                false,
                minHeight = 160.dp,
            )
            Text(
                "标题至少 4 个字，要旨至少 20 个字。不要写当事人是谁，也不要照抄违规原文。" +
                    "结论被改判的案件不能作为判例。",
                style = type.caption,
                color = colors.subtle,
            )
            err?.let { Text(it, style = type.secondary, color = colors.danger) }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SoftButton("取消", onDismiss, Modifier.weight(1f))
            // Disabling while sending prevents a second submit before the first finishes.
            PrimaryButton(
                if (sending) "保存中…" else "保存",
                enabled = valid && !sending,
                modifier = Modifier.weight(1f),
                onClick = {
                    sending = true; err = null
                    scope.launch {
                        // Gets the state holders rather than their values, so the save routine
                        // reads the current text and can write the sending and error state back.
                        savePrecedent(editing, ctx, caseId, titleState, sumState, view, onSaved, errState, sendingState)
                    }
                },
            )
        }
    }
}

// ---- 判例库列表 ----

/** The precedent list under the category chips: loading, error, empty text, or the cards with a "load more" footer. */
@Composable
private fun JuryPrecedentsPageBody(
    ctx: JuryCtx,
    type: KcType,
    colors: KcColors,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    rows: MutableState<List<Precedent>>,
    tick: MutableIntState,
    category: MutableState<String>,
    total: MutableIntState,
    loadingMore: MutableState<Boolean>,
) {
    val list = rows.value
    when {
        // A loading or error state takes over the whole area only when there are no rows; with
        // rows present, the cards stay and no error is shown here.
        loading.value && list.isEmpty() -> CenterText("正在加载…")
        // Retry bumps the same tick that keys the page's LaunchedEffect, so it re-runs the normal
        // fetch.
        err.value != null && list.isEmpty() -> ErrorBlock(err.value!!, { loading.value = true; tick.intValue++ })
        list.isEmpty() -> CenterText(if (category.value.isEmpty()) "还没有判例" else "这个类别还没有判例")
        else -> LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The string keys "caption" and "more" cannot collide with the row keys, which are
            // precedent ids.
            item(key = "caption") { CaptionText(type, colors) }
            items(list, key = { it.id }) { p ->
                val open = remember(ctx, p) { OpenPrecedent(ctx, p) }
                Card(Modifier.clickable(onClick = open)) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            OutcomeTag(p.outcome, p.level)
                            p.categoryLabel?.let { Tag(it, colors.muted) }
                        }
                        Text(p.title, style = type.rowTitle, color = colors.text)
                        Text(p.summary, style = type.secondary, color = colors.muted, maxLines = 3, overflow = TextOverflow.Ellipsis)
                        Text("${precedentBy(p.by)} · ${dateTimeText(p.createdAt)}", style = type.caption, color = colors.subtle)
                    }
                }
            }
            // Example: 20 rows of 35 total shows the footer, and it disappears once the loaded
            // rows reach the total; with only cached rows, total is 0 and no footer is shown.
            if (list.size < total.intValue) {
                item(key = "more") { LoadMoreItem(scope, ctx, loadingMore, rows, category, total) }
            }
        }
    }
}

/** The precedent's outcome, title and its summary (裁判要旨). */
@Composable
private fun JuryPrecedentSummary(type: KcType, colors: KcColors, d: PrecedentDetail) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutcomeTag(d.outcome, d.level)
            d.categoryLabel?.let { Tag(it, colors.muted) }
        }
        Text(d.title, style = type.title, color = colors.text)
        Text("裁判要旨", style = type.group, color = colors.muted)
        Text(d.summary, style = type.body, color = colors.text)
    }
}

/** Who marked it and when, and which case it comes from. */
@Composable
private fun JuryPrecedentInfo(d: PrecedentDetail, type: KcType, colors: KcColors, ctx: JuryCtx) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("${precedentBy(d.by)} · ${dateTimeText(d.createdAt)}", style = type.secondary, color = colors.text)
        Text("${kindLabel(d.kind)} · 来自${reviewNo(d.caseId)}", style = type.caption, color = colors.muted)
        // This line is shown only when the config reports the practice feature.
        if (ctx.config.has("practice")) {
            Text("判例也会进入练习场的题库。", style = type.caption, color = colors.subtle)
        }
    }
}

/** Withdraws the precedent; success drops the cached list and leaves the page, a failure shows why. */
private suspend fun revokePrecedent(ctx: JuryCtx, d: PrecedentDetail, view: View, error: MutableState<String?>) {
    runCatching { ctx.api.withdrawPrecedent(d.id) }
        .onSuccess {
            Haptics.confirm(view)
            // Dropping the cached first page stops the list screen from showing the withdrawn
            // precedent from cache the next time it opens.
            ctx.graph.screenCache.remove("jury.precedents")
            ctx.back()
        }
        .onFailure {
            // On failure the page stays open and the message appears under the owner's buttons.
            Haptics.reject(view)
            error.value = it.userMessage()
        }
}

/*
 * Builds the senior appeal queue inside a lazy list. AppealQueueList only wraps the captured state
 * as a LazyListScope function and forwards it to appealQueueItems. That function emits one card
 * per review, keyed by reviewId. While fewer rows than total are loaded, it adds a button that
 * fetches one more review through appealNext and appends it. The rows, total and loadingMore
 * holders are shared with the caller and are written from the button's coroutine.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.tasks.Card
import ink.kuke.chat.feature.tasks.SoftButton
import ink.kuke.chat.feature.tasks.Tag
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.functions.Function1

/** 列表内容 `LazyListScope.() -> Unit`，连同捕获的状态转交给 [appealQueueItems]。 */
class AppealQueueList(
    private val type: KcType,
    private val colors: KcColors,
    private val rows: MutableState<List<AppealReview>>,
    private val total: MutableIntState,
    private val scope: CoroutineScope,
    private val ctx: JuryCtx,
    private val loadingMore: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    /**
     * The list scope is passed last, after every captured value, matching appealQueueItems's
     * parameter order.
     */
    override fun invoke(listScope: LazyListScope) =
        appealQueueItems(type, colors, rows, total, scope, ctx, loadingMore, listScope)
}

/**
 * The senior appeal queue as list items: one card per review with its case or penalised content,
 * and while fewer than [total] are shown, a button that fetches the next waiting review.
 */
fun appealQueueItems(
    type: KcType,
    colors: KcColors,
    rows: MutableState<List<AppealReview>>,
    total: MutableIntState,
    scope: CoroutineScope,
    ctx: JuryCtx,
    loadingMore: MutableState<Boolean>,
    listScope: LazyListScope,
) {
    // Keys must be unique in a lazy list, which is why new reviews are checked for duplicates
    // before they are appended.
    listScope.items(rows.value, key = { it.reviewId }) { review ->
        Card {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("复审 #${review.reviewId}", style = type.rowTitle, color = colors.text)
                    Tag(if (review.reconsider) "举报复议" else "申诉复审", colors.accent)
                }
                // The category falls back to 处罚, and a null level is dropped. For example, with no
                // category and no level the line reads 处罚, the penalty label, then the source
                // label, joined by " · ".
                Text(
                    listOfNotNull(review.categoryLabel ?: "处罚", review.level?.let { levelText(it) }, penaltyLabel(review.penalty))
                        .joinToString(" · ") + " · " + penaltySourceLabel(review.source),
                    style = type.caption,
                    color = colors.muted,
                )
                // A review counts as having a case when it has any messages or a post.
                val hasCase = review.messages.isNotEmpty() || review.post != null
                AppealReviewBodyContent(hasCase, review, ctx, colors, type).Content()
                // The extra note is shown only for reviews whose source is "machine".
                if (review.source == "machine") AppealReviewNoteContent(type, colors).Content()
                (review.appealText ?: review.reconsiderText)?.takeIf { it.isNotBlank() }?.let {
                    // appealText takes precedence even when blank; a blank appealText hides the
                    // line without falling back to reconsiderText.
                    Text("申请理由：$it", style = type.secondary, color = colors.text)
                }
            }
        }
    }
    // For example, with 3 rows and a total of 5, the button shows; it disappears once the sizes
    // match.
    if (rows.value.size < total.intValue) {
        // The string key "more" cannot clash with the reviewId keys of the cards.
        listScope.item(key = "more") {
            // The context is read during composition, because the click handler cannot read
            // composition locals.
            val context = LocalContext.current
            Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                SoftButton(if (loadingMore.value) "正在加载…" else "下一件", {
                    if (!loadingMore.value) {
                        loadingMore.value = true
                        scope.launch {
                            // A null result sets total to the loaded count, which hides the
                            // button. A review already in the list is dropped, and the button
                            // stays.
                            runCatching { ctx.api.appealNext() }.onSuccess { next ->
                                if (next == null) total.intValue = rows.value.size
                                else if (rows.value.none { it.reviewId == next.reviewId }) rows.value = rows.value + next
                            }.onFailure {
                                // A CancellationException is caught by runCatching but not
                                // toasted.
                                if (it !is CancellationException) {
                                    context.toast("加载失败，请稍后重试")
                                }
                            }
                            // runCatching catches every failure, so this reset runs after both
                            // outcomes and the button becomes usable again.
                            loadingMore.value = false
                        }
                    }
                })
            }
        }
    }
}

/*
 * Draws one card per vote of mine in a lazy list. JuryMineItemContent is a function object that
 * Compose calls with a LazyItemScope and an index into its items. For that item it shows a vote
 * tag, the review number, an optional quality-check tag, a line of kind, reason and time, a status
 * line and an agreement marker. Tapping the card works only when canView is true. The tap runs a
 * JuryMineOpenAction, which asks the JuryCtx to go to that case's page. JuryVoteRow draws a single
 * item by wrapping it in a one-element list and calling index 0.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.tasks.Tag
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

class JuryMineItemContent(
    private val items: List<VoteItem>,
    private val colors: KcColors,
    private val type: KcType,
    private val ctx: JuryCtx,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or the list lookup throws.
        val item = items[i]
        // Keyed on ctx and item, so the click action is rebuilt only when one of them changes and
        // stays the same object across recompositions.
        val onOpen = remember(ctx, item) { JuryMineOpenAction(ctx, item) }
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.panel)
                    .clickable(enabled = item.canView, onClick = onOpen)
                    .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Tag(text = voteLabel(item.vote, true), color = VoteColors.of(item.vote), filled = true)
                    Text(reviewNo(item.caseId), color = colors.text, style = type.secondary)
                    if (item.isQualityCheck) Tag(text = "质控", color = colors.warn)
                }
                // 始终单行，超出部分省略。
                Text(
                    listOfNotNull(kindLabel(item.kind), item.primaryReason).joinToString(" · ") + " · " + dateTimeText(item.votedAt),
                    color = colors.muted,
                    style = type.caption,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Recuse takes priority over stage. A closed case shows the outcome, then the
                // level only when it is non-null, then the overturn mark. Any other stage uses its
                // label, or "评审中" when that label is blank. For example, closed with a null level
                // and overturned true gives "已定案：" + outcome + "（已改判）".
                Text(
                    if (item.vote == "recuse") "已回避"
                    else if (item.stage == "closed") "已定案：${outcomeLabel(item.outcome)}${item.verdictLevel?.let { " · ${levelText(it)}" }.orEmpty()}${if (item.overturned) "（已改判）" else ""}"
                    else stageLabel(item.stage).ifBlank { "评审中" },
                    color = colors.subtle,
                    style = type.caption,
                )
            }
            // A null agreed draws nothing, so votes with no agreement result show no marker.
            when (item.agreed) {
                true -> Text("一致", color = colors.ok, style = type.caption)
                false -> Text("不一致", color = colors.danger, style = type.caption)
                null -> Unit
            }
        }
    }
}

/** One vote of mine in a lazy list, drawn by [JuryMineItemContent]. */
@Composable
internal fun LazyItemScope.JuryVoteRow(item: VoteItem, colors: KcColors, ctx: JuryCtx, type: KcType) {
    // Index 0 is always valid here because the wrapping list holds exactly this one item.
    JuryMineItemContent(listOf(item), colors, type, ctx)(this, 0)
}

/** Opens the case behind one of my votes. */
internal class JuryMineOpenAction(private val ctx: JuryCtx, private val item: VoteItem) : () -> Unit {
    override fun invoke() {
        // Navigation goes by caseId alone, so any vote on the same case opens the same page.
        ctx.go(JuryPage.MineCase(item.caseId))
    }
}

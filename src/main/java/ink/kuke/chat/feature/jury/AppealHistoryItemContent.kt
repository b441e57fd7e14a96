/*
 * Renders one card in the user's history of votes on appeal and reconsideration reviews, for use
 * inside a lazy list. The class holds the item list and theme, and Content draws the entry at a
 * given index. It shows a header with the review id, a type tag and a badge comparing the user's
 * vote with the outcome. Below come a title, the kind and source line, the user's vote beside the
 * result, and the voting and settlement times.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ink.kuke.chat.feature.tasks.Tag
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * Content reads items[index], so callers must pass an index in 0 until items.size.
 */
internal class AppealHistoryItemContent(
  private val items: List<AppealMineItem>,
  private val colors: KcColors,
  private val type: KcType,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val item = items[index]
    // Only the exact string "reconsider" picks the reconsideration wording. Every other type value
    // gets the appeal-review wording.
    val isReconsider = item.type == "reconsider"
    // null while the appeal has no outcome yet
    val myVoteMatch = item.outcome?.let { it == item.myVote }
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(colors.panel)
        .padding(12.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        Text("复审 #${item.reviewId}", style = type.rowTitle, color = colors.text)
        Tag(if (isReconsider) "举报复议" else "申诉复审", colors.accent)
        // This weighted empty Box pushes the match badge to the row's right end.
        Box(Modifier.weight(1f))
        // If outcome equals myVote, the badge uses the ok colour. If they differ, it uses the
        // danger colour. With no outcome, nothing is drawn.
        when (myVoteMatch) {
          true -> Text("一致", style = type.caption, color = colors.ok)
          false -> Text("不一致", style = type.caption, color = colors.danger)
          null -> Unit
        }
      }
      val title = if (isReconsider) {
        "对「不违规」的结论申请复议"
      } else {
        // listOfNotNull drops a missing level or penalty, and the category falls back to a fixed
        // label. With only the category present, the title is just that label with no separator.
        listOfNotNull(
          item.categoryLabel ?: "处罚",
          item.level?.let { levelText(it) },
          item.penalty?.let { penaltyLabel(it) },
        ).joinToString(" · ")
      }
      Text(title, style = type.secondary, color = colors.text)
      Text(
        kindLabel(item.kind) + " · " + penaltySourceLabel(item.source),
        style = type.caption,
        color = colors.muted,
      )
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        Text("我的意见", style = type.caption, color = colors.subtle)
        Tag(appealVoteLabel(item.myVote, isReconsider), colors.accent)
        Text("结果", style = type.caption, color = colors.subtle)
        // Both the label and the colour come from the same null check on outcome, so a pending
        // result always pairs the waiting text with the warn colour.
        val resultLabel = item.outcome?.let { appealVoteLabel(it, isReconsider) } ?: "等待其他委员"
        val resultColor = if (item.outcome == null) colors.warn else colors.text
        Tag(resultLabel, resultColor)
      }
      // The settlement suffix is added only when settledAt is set. Otherwise only the voting time
      // is shown.
      Text(
        dateTimeText(item.votedAt) + (item.settledAt?.let { " · ${dateTimeText(it)} 出结果" } ?: ""),
        style = type.caption,
        color = colors.subtle,
      )
    }
  }
}

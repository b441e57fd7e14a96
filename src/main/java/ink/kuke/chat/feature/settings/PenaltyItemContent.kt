/*
 * Renders one penalty record as a rounded card inside a lazy list, choosing its texts and colors
 * from the record at the given index. The holder keeps the list, theme colors, text styles and two
 * shared mutable states. It only reads the list and passes both states on to the appeal action. A
 * revoked record gets a muted title and status pill. Optional parts such as the summary, the
 * review and appeal pills, the note and the appeal button appear only when their data is present.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

class PenaltyItemContent(
    private val items: List<Violation>,
    private val colors: KcColors,
    private val type: KcType,
    private val error: MutableState<String?>,
    private val appealing: MutableState<Violation?>,
) {
    /**
     * Called per index by a lazy list, so the index must lie within items or the lookup throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val v = items[index]
        // Only the exact status string "revoked" counts, and any other value renders as active.
        val revoked = v.status == "revoked"
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.panel)
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    v.categoryLabel,
                    color = if (revoked) colors.muted else colors.text,
                    style = type.rowTitle,
                    fontWeight = FontWeight.W600
                )
                Spacer(Modifier.weight(1f))
                // Pill text takes the first matching case: revoked wins, then a level above zero
                // shows level and points (level 2 with 3 points gives "L2 · 记 3 分"), else the
                // unscored label.
                Pill(
                    if (revoked) "已撤销" else if (v.level > 0) "L${v.level} · 记 ${v.points} 分" else "不记分",
                    if (revoked) colors.muted else colors.danger
                )
            }
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This row is always emitted with its top padding, even when neither pill shows.
                if (v.underReview) Pill("管理员复核中", colors.warn)
                // Statuses with no entry in AppealLabel show no pill.
                AppealLabel[v.appealStatus]?.let { Pill(it, colors.accent) }
            }
            // Null, empty or blank summaries are skipped entirely.
            v.summary?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    Modifier.padding(top = 8.dp),
                    color = colors.muted,
                    style = type.secondary
                )
            }
            val result = penaltyText(v)
            // Sources without a label fall back to the raw source value.
            val source = SourceLabel[v.source] ?: v.source
            // A known target type shows its label in full-width parentheses, an unknown one shows
            // the raw type, and a null type adds nothing.
            val targetText = v.targetType?.let {
                ViolationTarget[it]?.let { label -> "（$label）" } ?: "（$it）"
            } ?: ""
            // Expiry appears only for unrevoked records that carry points and have an expiry time.
            val expiry =
                if (!revoked && v.points > 0 && v.expiresAt != null) " · 记分 ${chinaTime(v.expiresAt)} 失效" else ""
            Text(
                "处理结果：$result · 来源：$source$targetText$expiry",
                Modifier.padding(top = 8.dp),
                color = colors.muted,
                style = type.caption
            )
            Text(
                chinaTime(v.createdAt),
                Modifier.padding(top = 2.dp),
                color = colors.subtle,
                style = type.caption
            )
            // The appeal note uses the same blank-skip rule, shown with a prefix label.
            v.appealNote?.takeIf { it.isNotBlank() }?.let { note ->
                Text(
                    "处理说明：$note",
                    Modifier.padding(top = 6.dp),
                    color = colors.muted,
                    style = type.caption
                )
            }
            if (v.canAppeal) {
                // The action is remembered with v as its only key, so it is rebuilt when the
                // record changes; a new error or appealing state object alone keeps the old
                // action.
                SecondaryButton(
                    "申诉",
                    remember(v) { PenaltiesAppealAction(v, error, appealing) },
                    Modifier.padding(top = 10.dp)
                )
            }
        }
    }
}

/*
 * Draws the expanded body of a public case as one padded column. A tag row shows outcome, level,
 * category and overturn state. Two text lines follow, one for kind and report reasons and one for
 * source, vote count, duration and close time. Last come an optional overturn note, tally bars and
 * a precedent button. Values are formatted through helper functions, and the only action is
 * navigating through ctx to the precedent page.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.feature.tasks.SoftButton
import ink.kuke.chat.feature.tasks.Tag
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/** 公开案件的展开内容（结论 / 来源 / 票型 / 改判说明 / 判例入口）。 */
@Composable
internal fun JuryPublicCaseContent(pc: PublicCase, type: KcType, colors: KcColors, ctx: JuryCtx) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only the outcome "violation" gets the danger color; any other value, including
            // unknown ones, gets the ok color. The level is appended after a dot only when it is
            // non-null.
            Tag(outcomeLabel(pc.outcome) + (pc.level?.let { " · ${levelText(it)}" } ?: ""),
                if (pc.outcome == "violation") colors.danger else colors.ok, filled = true)
            pc.categoryLabel?.let { Tag(it, colors.muted) }
            if (pc.overturned) Tag("已改判", colors.warn)
        }
        Text(kindLabel(pc.kind) + " · 举报理由：" + reasonsText(pc.reasons) + "（${pc.reportCount} 人举报）",
            color = colors.text, style = type.secondary)
        Text(sourceLabel(pc.source) + " · ${pc.votes} 张有效票 · 用时 ${hoursText(pc.hours)} · ${dateTimeText(pc.closedAt)}",
            color = colors.muted, style = type.caption)
        // The note needs both the overturned flag and non-blank text, so a note on a case that was
        // not overturned stays hidden.
        if (pc.overturned && !pc.overturnNote.isNullOrBlank())
            Text("改判说明：${pc.overturnNote}", color = colors.warn, style = type.secondary)
        pc.tally?.let { t -> TallyBars(t) }
        // The button needs both a precedent id and a "precedents" entry in ctx.config; if either
        // is missing, it is hidden.
        if (pc.precedentId != null && ctx.config.has("precedents")) {
            SoftButton("本案是判例 · 查看裁判要旨", { ctx.go(JuryPage.Precedent(pc.precedentId)) },
                Modifier.padding(top = 6.dp))
        }
    }
}

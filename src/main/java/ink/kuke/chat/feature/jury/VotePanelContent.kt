/*
 * Builds the scrollable body of a jury vote panel as one Compose column. It shows, in order, why
 * the case reached the jury, the abstain and recuse buttons with a hint for the current choice, an
 * optional violation-category grid and an optional reason field. The caller owns all selection
 * state as MutableState values; this code writes choice, category and note. Choosing a soft option
 * or a category also resets armed to false, so any armed flag set earlier no longer holds after a
 * selection change. The pending flag disables every input here, while panel and config only change
 * which wording and fields are shown.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ink.kuke.chat.feature.tasks.PlainField
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * The receiver and parameters are passed in by the caller; maxCount is the divisor for every
 * reason bar, and recuseLeft set to null means no remaining-recusal count is shown or enforced.
 */
@Composable
internal fun AnimatedVisibilityScope.VotePanelContent(
    case: JuryCase,
    type: KcType,
    colors: KcColors,
    options: List<VoteOption>,
    panel: Boolean,
    recuseLeft: Int?,
    pickingCategory: Boolean,
    recusing: Boolean,
    config: JuryConfig,
    note: MutableState<String>,
    pending: Boolean,
    maxCount: Int,
    choice: MutableState<String>,
    armed: MutableState<Boolean>,
    categories: List<JuryCategory>,
    category: MutableState<String>,
) {
    // Capping the height at 300dp while adding verticalScroll makes taller content scroll inside
    // the column instead of stretching the surrounding panel.
    Column(
        Modifier
            .heightIn(max = 300.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // 这个案子为什么被丢给陪审团。机器审核自己就拿不准，没有举报人，所以不显示。
        val reasons = case.reasons
        // There are three cases: a non-machine case with reasons lists them, a machine case shows
        // a fixed note, and a non-machine case with an empty reason list shows nothing in this
        // section.
        if (case.caseOrigin != "machine" && reasons.isNotEmpty()) {
            // The header combines the kind label with the case-wide reportCount, which is separate
            // from the per-reason counts listed below it.
            Text("举报理由 · ${kindLabel(case.kind)} · ${case.reportCount} 人举报", style = type.group, color = colors.muted)
            reasons.forEach { reason ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = reason.reason,
                        modifier = Modifier.weight(1.2f),
                        style = type.secondary,
                        color = colors.text,
                    )
                    // With weights 1.2 and 1, the label and the bar track split the width left
                    // over after the count text in a 1.2 to 1 ratio.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(colors.panelMuted),
                    ) {
                        // The bar fraction is count divided by maxCount, so a reason with 3
                        // reports and a maxCount of 6 fills half of the track.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(reason.count.toFloat() / maxCount)
                                .height(6.dp)
                                .background(colors.warn),
                        )
                    }
                    Text(
                        text = "${reason.count}",
                        style = type.caption,
                        color = colors.text,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
        } else if (case.caseOrigin == "machine") {
            Text(
                text = "这条内容是机器审核拿不准后送来的，没有举报人。",
                style = type.secondary,
                color = colors.muted,
            )
        }

        // 弃权和回避。
        val soft = options.filter { it.kind == "abstain" || it.kind == "recuse" }
        // The buttons are filtered by kind, but the hints further down switch on choice.value, so
        // an option of one of these kinds may carry a value such as need_context.
        if (soft.isNotEmpty()) {
            Text(
                text = if (panel) "需要回避" else "无法判断 · 需要回避",
                style = type.group,
                color = colors.muted,
            )
            // Each soft option gets weight 1, so two options each take half of the row.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                soft.forEach { opt ->
                    val on = choice.value == opt.value
                    // Recusal is blocked only when the quota is exactly 0; a null recuseLeft never
                    // blocks.
                    val recuseBlocked = opt.value == "recuse" && recuseLeft == 0
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (on) VoteColors.Neutral.copy(alpha = 0.16f) else colors.panelMuted)
                            .border(1.dp, if (on) VoteColors.Neutral else Color.Transparent, RoundedCornerShape(10.dp))
                            .clickable(enabled = !pending && !recuseBlocked) {
                                // Changing the choice also disarms, so any confirmation made
                                // earlier no longer applies to the new choice.
                                choice.value = opt.value
                                armed.value = false
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // When the server-supplied label is blank, the text falls back to
                        // voteLabel of the option value.
                        Text(
                            text = opt.label.ifBlank { voteLabel(opt.value) },
                            style = type.secondary,
                            color = if (recuseBlocked) colors.subtle else if (on) colors.text else colors.muted,
                            fontWeight = if (on) FontWeight.W600 else FontWeight.W400,
                        )
                    }
                }
            }
            // In this hint, the recuse wording depends on panel, and the remaining-count sentence
            // is added only when recuseLeft is not null.
            if (choice.value == "recuse") {
                Text(
                    text = (
                        if (panel) "认识当事人或有利害关系时选这项。案件会改派给别的资深委员，没人顶上时转给管理员。"
                        else "认识当事人或有利害关系时选这项。不占席位，不影响一致率；回避后不能再看这个案件。"
                    ) + (if (recuseLeft == null) "" else "24 小时内还可回避 $recuseLeft 次。"),
                    style = type.caption,
                    color = colors.muted,
                )
            } else if (choice.value == "need_context") {
                Text(
                    text = "先把折叠的上下文看完，仍然判断不了再选。不计入表决；同一案件累计几张这样的票后会转出处理。",
                    style = type.caption,
                    color = colors.muted,
                )
            } else if (choice.value == "abstain") {
                Text(
                    text = "这一票不算数，案件交给别的委员。弃权过多会被暂停发案。",
                    style = type.caption,
                    color = colors.muted,
                )
            }
        }

        // The header notes that a category was preselected whenever the case has a non-null
        // suggestedCategory, even if the user has since picked a different one.
        if (pickingCategory) {
            Text(
                text = "违规类别" + (if (case.suggestedCategory == null) "" else " · 已按举报理由预选"),
                style = type.group,
                color = colors.muted,
            )
            // 每行三个类别，末行用空白格补齐。
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // chunked(3) splits the categories into rows of up to three, so 7 categories
                // become rows of 3, 3 and 1.
                categories.chunked(3).forEach { rowItems ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        rowItems.forEach { cat ->
                            val on = category.value == cat.key
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 38.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(if (on) colors.accentSoft else colors.panelMuted)
                                    .border(1.dp, if (on) colors.accent else Color.Transparent, RoundedCornerShape(10.dp))
                                    .clickable(enabled = !pending) {
                                        // Tapping the selected category again keeps it selected;
                                        // nothing here clears the category.
                                        category.value = cat.key
                                        armed.value = false
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = cat.label,
                                    style = type.caption,
                                    color = if (on) colors.accent else colors.text,
                                )
                            }
                        }
                        // Weighted empty boxes pad short rows so every cell stays one third wide,
                        // so a last row holding one category gets two spacers.
                        repeat(3 - rowItems.size) { Box(Modifier.weight(1f)) }
                    }
                }
            }
            // This footer is static text shown whenever the category grid is visible.
            Text(
                text = "最终类别取违规票里的多数，只影响记录和公示的归类；记分和处置由上面选的等级决定。",
                style = type.caption,
                color = colors.subtle,
            )
        }

        // 回避时不显示判断理由。
        if (!recusing) {
            // 判断理由是可选的，输入截到 opinions 的长度上限。
            Text(
                text = "判断理由（选填）· ${note.value.length}/${config.opinions.maxLength}",
                style = type.group,
                color = colors.muted,
            )
            // take() cuts any input to the maxLength of opinions, so pasting longer text keeps
            // only the first maxLength characters. The placeholder uses the panel wording first,
            // then the opinions wording when config has opinions, and otherwise a third wording.
            PlainField(
                value = note.value,
                onValueChange = { note.value = it.take(config.opinions.maxLength) },
                placeholder = if (panel) "请写明理由：它会留在本案观点区，原审委员和其他合议委员都看得到。"
                    else if (config.has("opinions")) "写下你的理由。提交后它会成为你在本案观点区的第一条观点，只有同样投过票的委员能看到。"
                    else "补充说明，仅管理员可见。",
                singleLine = false,
                minHeight = 64.dp,
                enabled = !pending,
            )
        }
    }
}

/*
 * Renders one report card for a lazy list. Each card shows a status pill, a line with the target
 * and time, the reason, an optional snippet, a verdict box, and either the reconsideration status
 * or a button to request one. `invoke` looks up the item by index, and `scope` is not read. The
 * two shared state holders are not read here; they are only handed to the action built for the
 * reconsider button.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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

// 单条举报卡片——处理结果 + 是否可复议。
internal class ReportItemContent(
    private val items: List<ReportItem>,
    private val colors: KcColors,
    private val type: KcType,
    private val errorDelegate: MutableState<String?>,
    private val reconsideringDelegate: MutableState<ReportItem?>,
) {
    /**
     * The index must lie within `items`, or the lookup throws. Call this only from a composition.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val report = items[index]
        // A status outside the three known values is shown as its raw text, and a null status is
        // shown as "未知". Both use the muted colour.
        val (statusText, statusColor) = when (report.status) {
            "reviewed" -> "已处理" to colors.ok
            "rejected" -> "未采纳" to colors.muted
            "pending" -> "处理中" to colors.warn
            else -> (report.status ?: "未知") to colors.muted
        }
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.panel)
                .padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Pill(statusText, statusColor)
                // If `TargetLabel` has no entry for the target type, the raw target type is shown
                // instead.
                Text(
                    "  #${report.id} · 举报${TargetLabel[report.targetType] ?: report.targetType} · ${chinaTime(report.createdAt)}",
                    color = colors.muted, style = type.caption, maxLines = 1,
                )
            }
            Text(report.reason, color = colors.text, style = type.rowTitle,
                fontWeight = FontWeight.W600, modifier = Modifier.padding(top = 8.dp))
            // `description` is used in preference to `details`. A null or blank result leaves out
            // the snippet line.
            val snippet = report.description ?: report.details
            if (!snippet.isNullOrBlank()) {
                Text(snippet, color = colors.muted, style = type.secondary,
                    modifier = Modifier.padding(top = 4.dp))
            }
            // The first match wins. For example, title "删除" with text "违规" gives "删除。违规", and a
            // blank text gives just "删除". After that comes `reviewNote`, then the pending message,
            // then the fallback.
            val verdict = when {
                report.resultTitle != null -> report.resultTitle + (if (!report.resultText.isNullOrBlank()) "。${report.resultText}" else "")
                !report.reviewNote.isNullOrBlank() -> report.reviewNote
                report.status == "pending" -> "还在处理中，有结果会通知你。"
                else -> "没有更多说明。"
            }
            Column(
                Modifier.padding(top = 10.dp).fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(colors.panelMuted).padding(10.dp),
            ) {
                Text("处理结果：$verdict", color = colors.muted, style = type.secondary)
            }
            // 复议裁决状态 / 可提复议提示 + 按钮。
            val reconsiderStatus = report.reconsiderStatus
            // Any other value, including null, yields null, so the request prompt can appear.
            val resolved = when (reconsiderStatus) {
                "upheld" -> "复议结果：维持原结论，仍然认定不违规。一个案件只能复议一次。"
                "overturned" -> "复议结果：改判为违规，已经按规则处理。"
                "pending" -> "已申请复议，正在复审。有结果会通知你。"
                else -> null
            }
            // A known reconsideration status hides the button, even when `canReconsider` is true.
            if (resolved != null) {
                Text(resolved, color = colors.accent, style = type.caption, modifier = Modifier.padding(top = 8.dp))
            } else if (report.canReconsider) {
                Text(
                    "对「不违规」的结论有异议？可以申请一次复议，由另外几位资深风纪委员重新看。",
                    color = colors.muted, style = type.caption, modifier = Modifier.padding(top = 8.dp),
                )
                // Keying `remember` on the report means a new action is built only when the report
                // object changes.
                SecondaryButton("申请复议",
                    onClick = remember(report) { ReconsiderAction(report, errorDelegate, reconsideringDelegate) },
                    modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}

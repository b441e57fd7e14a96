/*
 * Draws the task dashboard: a total line, then two rows of three counts, each count centered over
 * its caption. DashboardCardItem only wraps DashboardCardContent in a Card for use in a lazy list.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

@Composable
internal fun LazyItemScope.DashboardCardItem(
    dashboard: TaskDashboard,
    colors: KcColors,
) {
    Card { DashboardCardContent(dashboard, colors) }
}

/** The dashboard's counts: open, in progress and done over overdue, due today and due soon. */
@Composable
internal fun DashboardCardContent(dashboard: TaskDashboard, colors: KcColors) {
    val type = KcTheme.type
    // The 12dp spacing applies between the total line and the first row, and again between the two
    // rows.
    Column(Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("全部 ${dashboard.total}", Modifier.padding(horizontal = 14.dp), color = colors.muted, style = type.group)
        // Each inner list becomes one Row, with its pairs laid out left to right in list order.
        listOf(
            listOf("待处理" to dashboard.pending, "进行中" to dashboard.inProgress, "已完成" to dashboard.completed),
            listOf("已逾期" to dashboard.overdue, "今天到期" to dashboard.dueToday, "即将到期" to dashboard.dueSoon),
        ).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                // Every cell has weight 1f, so the three cells share the row width equally
                // whatever the digits' width.
                row.forEach { (label, value) ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The label string picks the color: an overdue count of 3 is drawn in
                        // colors.danger, and an overdue count of 0 in colors.text.
                        Text(
                            value.toString(),
                            color = if (label == "已逾期" && value > 0) colors.danger else colors.text,
                            style = type.number,
                        )
                        // maxLines = 1 keeps a long caption from wrapping and making one cell
                        // taller than its neighbours.
                        Text(label, color = colors.muted, style = type.caption, maxLines = 1)
                    }
                }
            }
        }
    }
}

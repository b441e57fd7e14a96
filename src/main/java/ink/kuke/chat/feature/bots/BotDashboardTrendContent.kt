/*
 * Draws a bot dashboard's daily trend as pairs of bars (sent, then received), scaled against the
 * largest single count, with the first and last dates labelled underneath. The class is itself a
 * `@Composable () -> Unit`, so an instance can be passed into any composable slot and rendered by
 * invoking it.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

internal class BotDashboardTrendContent(
    private val dashboard: BotDashboard,
    private val type: KcType,
    private val colors: KcColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(14.dp)) {
            if (dashboard.trend.isEmpty()) {
                Text("暂时没有数据", color = colors.subtle, style = type.secondary)
            } else {
                // The floor of 1 keeps the divisor non-zero, so a trend whose counts are all zero
                // draws zero-height bars instead of dividing by zero.
                val maxValue = dashboard.trend.maxOf { maxOf(it.sent, it.received) }.coerceAtLeast(1)
                val accent = colors.accent
                val subtle = colors.subtle
                // One slot per day: a sent bar in accent, then a received bar in subtle.
                Canvas(Modifier.fillMaxWidth().height(110.dp)) {
                    // Example: 7 points on a 350px canvas give slot 50 and barW 17, so the first
                    // pair's bars start at x 7.5 and 26.5 and end at 43.5, inside its slot.
                    val slot = size.width / dashboard.trend.size
                    val barW = (slot * 0.34f).coerceAtLeast(2f)
                    dashboard.trend.forEachIndexed { index, point ->
                        val x0 = index * slot + slot * 0.15f
                        // The largest count fills the full canvas height, and subtracting the bar
                        // height from size.height below anchors each bar to the bottom edge.
                        val sentH = size.height * point.sent / maxValue
                        val receivedH = size.height * point.received / maxValue
                        drawRect(
                            accent,
                            topLeft = Offset(x0, size.height - sentH),
                            size = Size(barW, sentH),
                        )
                        drawRect(
                            subtle,
                            topLeft = Offset(x0 + barW + 2f, size.height - receivedH),
                            size = Size(barW, receivedH),
                        )
                    }
                }
                // The weighted first label pushes the last date to the right edge; first() and
                // last() cannot throw here because this branch only runs for a non-empty trend.
                Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    Text(
                        dashboard.trend.first().date.takeLast(5),
                        Modifier.weight(1f),
                        color = colors.subtle,
                        style = type.caption,
                    )
                    Text(dashboard.trend.last().date.takeLast(5), style = type.caption, color = colors.subtle)
                }
            }
        }
    }
}

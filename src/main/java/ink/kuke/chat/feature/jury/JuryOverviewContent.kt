/*
 * Shows a jury summary as two rows: three equal-width columns, each with a count above its label,
 * then a row of rate and median-time captions that appears only when the overview's sampleEnough
 * flag is set. The class keeps the overview data, type styles and colors, and its composable
 * invoke operator draws from them when the instance is called.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

internal class JuryOverviewContent(
    private val overview: JuryOverview,
    private val type: KcType,
    private val colors: KcColors,
) {
    @Composable
    operator fun invoke() {
        Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), Arrangement.Start, Alignment.Top) {
            // The waiting figure adds jury and panel backlog, so backlogs of 3 and 2 show 5.
            listOf(
                "在任委员" to overview.jurors.total,
                "等待评审" to overview.backlog.jury + overview.backlog.panel,
                "近 7 天定案" to overview.settled.d7,
            ).forEach { (label, count) ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(count.toString(), color = colors.text, style = type.number)
                    Text(label, color = colors.muted, style = type.caption)
                }
            }
        }

        // When sampleEnough is false this whole row is omitted, not shown blank.
        if (overview.sampleEnough) {
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
                Arrangement.spacedBy(16.dp),
                Alignment.Top,
            ) {
                Text("共识率 ${rateText(overview.consensusRate)}", color = colors.muted, style = type.caption)
                Text("违规占比 ${rateText(overview.violationRate)}", color = colors.muted, style = type.caption)
                Text("中位用时 ${hoursText(overview.medianHours)}", color = colors.muted, style = type.caption)
            }
        }
    }
}

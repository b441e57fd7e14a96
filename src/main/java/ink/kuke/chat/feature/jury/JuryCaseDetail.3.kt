package ink.kuke.chat.feature.jury

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.serialization.json.JsonObject

@Composable
fun TallyBars(tally: JsonObject) {
    val c = KcTheme.colors
    val keys = listOf("none", "l1", "l2", "l3", "abstain").map { it to tally.count(it) }
    // The five fixed rows always appear, even at zero, but the need_context row appears only when
    // its count is above zero.
    val needContext = tally.count("need_context").takeIf { it > 0 }
    val all = keys + listOfNotNull(needContext?.let { "need_context" to it })
    // Floor of 1 keeps the fill fraction below from dividing by zero when every count is 0; all
    // bars then render empty.
    val maxN = (all.maxOf { it.second }).coerceAtLeast(1)
    Column(modifier = Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for ((k, n) in all) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    modifier = Modifier.width(72.dp),
                    text = voteLabel(k, true),
                    color = c.muted,
                    style = KcTheme.type.caption,
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(c.panelMuted),
                ) {
                    // Widths are relative to the largest count, not the total. With counts 2, 4
                    // and 0, maxN is 4, so the bars fill 50%, 100% and 0%.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(n.toFloat() / maxN)
                            .height(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(VoteColors.of(k)),
                    )
                }
                Text(
                    modifier = Modifier.width(32.dp).padding(start = 8.dp),
                    text = "$n",
                    color = c.text,
                    style = KcTheme.type.caption,
                )
            }
        }
    }
}

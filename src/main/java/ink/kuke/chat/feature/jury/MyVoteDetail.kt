/*
 * Renders the current user's own vote on a case as a Compose card: a heading, then a row with the
 * vote tag, optional alias and vote time, then optional lines for the category, note, agreement
 * with the verdict and points. The class is itself a composable lambda, so an instance can be
 * passed wherever a `@Composable () -> Unit` is expected.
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
import ink.kuke.chat.feature.tasks.Tag
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

private class MyVoteDetail(
    private val type: KcType,
    private val colors: KcColors,
    private val vote: MyVote,
    private val ctx: JuryCtx,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("我的判断", color = colors.muted, style = type.group)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Tag(voteLabel(vote.vote), VoteColors.of(vote.vote), filled = true)
                vote.alias?.let { Text(it, color = colors.muted, style = type.caption) }
                Text(dateTimeText(vote.votedAt), color = colors.subtle, style = type.caption)
            }
            // The category key is looked up in ctx.config.categories, and an unknown key shows no
            // category line.
            vote.category?.let { key ->
                val c = ctx.config.categories.find { it.key == key }
                c?.let { Text("类别：${it.label}", color = colors.muted, style = type.secondary) }
            }
            // A null, empty or whitespace-only note shows nothing.
            vote.note.takeIf { !it.isNullOrBlank() }?.let { Text(it, color = colors.text, style = type.body) }
            vote.agreed?.let {
                if (it) Text("与结论一致", color = colors.ok, style = type.secondary) else Text("与结论不一致", color = colors.danger, style = type.secondary)
            }
            // Zero points hide the line, and only positive values get an explicit plus sign, so 3
            // shows "+3" and -2 shows "-2".
            vote.points.takeIf { it != 0 }?.let { p ->
                val sign = if (p > 0) "+" else ""
                Text("这个案件给了你 $sign$p 风纪值", color = colors.muted, style = type.caption)
            }
        }
    }
}

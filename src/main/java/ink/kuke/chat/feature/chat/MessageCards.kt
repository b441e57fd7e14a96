package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.theme.KcTheme

import java.time.Duration
import java.time.Instant
import kotlin.ranges.coerceAtLeast

private val CardLive = Color(0xFFE9493A)
private val CardLiveStrip = Color(0xFFCF3A2C)
private val CardDim = Color(0xFFEC9580)
private val CardDimStrip = Color(0xFFDB7F69)

@Composable
fun PollCard(message: Message, poll: PollData, callbacks: MessageCallbacks) {
    val c = KcTheme.colors
    val type = KcTheme.type
    val closed = poll.isClosed
    val maxVotes = poll.options.maxOfOrNull { it.votes } ?: 0
    Column(
        modifier = Modifier.widthIn(min = 240.dp, max = 288.dp)
            .shadow(1.dp, RoundedCornerShape(12.dp))
            .background(c.panel, RoundedCornerShape(12.dp))
            .border(1.dp, c.accent.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KcIcon(KcIcons.poll, c.accent, size = 16.dp)
            Text(
                "\u6295\u7968 · ${if (poll.multiple) "\u591a\u9009" else "\u5355\u9009"}${if (poll.anonymous) " · \u533f\u540d" else ""}",
                color = c.accent, style = type.caption,
                modifier = Modifier.padding(start = 6.dp).weight(1f),
            )
            Text(if (closed) "\u5df2\u7ed3\u675f" else remainingLabel(poll.closesAt), color = c.muted, style = type.caption)
        }
        Text(poll.title, color = c.text, style = type.rowTitle)
        for (option in poll.options) {
            val mine = option.id in poll.myOptionIds
            // Bar width is votes over voters, not over total votes, so in multiple-choice polls
            // the shares can sum past 100%. For example, 3 votes from 4 voters gives 0.75. A voter
            // count of zero gives 0 and avoids a division by zero.
            val ratio by animateFloatAsState(
                targetValue = if (poll.totalVoters > 0) option.votes.toFloat() / poll.totalVoters else 0f,
                animationSpec = tween(520),
                label = "pollBar",
            )
            val shape = RoundedCornerShape(8.dp)
            val longPress = LocalMessageLongPress.current
            // Keyed on the poll and selection so the lambda never captures a stale myOptionIds.
            val onVote = remember(poll, mine, option, message, callbacks) {
                {
                    // The full new selection is sent, not a delta. Multiple choice toggles this
                    // option. Single choice clears on tapping the current pick and otherwise
                    // replaces it.
                    val next = when {
                        poll.multiple -> if (mine) poll.myOptionIds - option.id else poll.myOptionIds + option.id
                        mine -> emptyList()
                        else -> listOf(option.id)
                    }
                    callbacks.onVote(message, poll, next)
                }
            }
            Box(
                modifier = Modifier.fillMaxWidth().height(40.dp).clip(shape).background(c.panelMuted)
                    .border(1.dp, if (mine) c.accent else Color.Transparent, shape)
                    .combinedClickable(enabled = !closed, onClick = onVote, onLongClick = longPress),
                contentAlignment = Alignment.TopStart,
            ) {
                // Clamped because the animated value can stray outside 0..1 while the tween runs.
                Box(
                    modifier = Modifier.fillMaxWidth(ratio.coerceIn(0f, 1f)).height(40.dp)
                        .background(c.accent.copy(alpha = if (mine) 0.28f else 0.16f)),
                )
                Row(
                    modifier = Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (mine) KcIcon(KcIcons.check, c.accent, modifier = Modifier.padding(end = 6.dp), size = 16.dp)
                    Text(option.text, color = c.text, style = type.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f))
                    // Shows the animated ratio truncated, so the number counts with the bar. The
                    // marker appears only after closing, on every option tied at the top, and
                    // never when nobody voted.
                    Text(
                        "${(ratio * 100).toInt()}%${if (option.votes == maxVotes && maxVotes > 0 && closed) " \uD83D\uDC51" else ""}",
                        color = c.muted, style = type.caption,
                    )
                }
            }
        }
        // Voters can be listed only when the poll is not anonymous and has at least one voter.
        val viewable = !poll.anonymous && poll.totalVoters > 0
        val onShowVoters = remember(message, poll, callbacks) { { callbacks.onPollVoters(message, poll) } }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${poll.totalVoters} 人已投${if (viewable) " · 查看投票人" else ""}",
                color = if (viewable) c.accent else c.muted, style = type.caption,
                modifier = Modifier.weight(1f).clickable(enabled = viewable, onClick = onShowVoters),
            )
            if (!closed && callbacks.canClosePoll(message)) {
                val onClose = remember(message, poll, callbacks) { { callbacks.onClosePoll(message, poll) } }
                Text("结束投票", color = c.danger, style = type.caption,
                    modifier = Modifier.clickable(onClick = onClose).padding(4.dp))
            }
        }
    }
}

/**
 * Uses the largest whole unit, rounded down; 90 minutes gives 1 hour. Under a minute still shows 1
 * minute, and a past deadline gets the same label as a closed poll.
 */
private fun remainingLabel(closesAt: String): String {
    val at = parseInstant(closesAt) ?: return "\u624b\u52a8\u7ed3\u675f"
    // Read at composition, so the label changes only when the card recomposes.
    val duration = Duration.between(Instant.now(), at)
    return when {
        duration.isNegative -> "\u5df2\u7ed3\u675f"
        duration.toDays() >= 1 -> "\u5269 ${duration.toDays()} \u5929"
        duration.toHours() >= 1 -> "\u5269 ${duration.toHours()} \u5c0f\u65f6"
        else -> "\u5269 ${duration.toMinutes().coerceAtLeast(1)} \u5206\u949f"
    }
}

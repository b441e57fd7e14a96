/*
 * Renders the jury vote panel for a hall post: the yes/no tally, the quorum line with optional
 * time left, the viewer's current choice, and then either two vote buttons or a notice. Each
 * button sends a vote through ctx.api.hallVote on the given scope. On success the returned post
 * replaces postState and a confirm haptic plays. On failure a user message is written into
 * noticeState and a reject haptic plays.
 */
package ink.kuke.chat.feature.jury

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.tasks.PrimaryButton
import ink.kuke.chat.feature.tasks.SoftButton
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything the panel reads and writes; postState and noticeState come from the caller,
 * which observes them to show the new post or a notice.
 */
class JuryVoteContent(
    private val vote: VoteState,
    private val type: KcType,
    private val colors: KcColors,
    private val post: HallPost,
    private val scope: CoroutineScope,
    private val ctx: JuryCtx,
    private val postId: Long,
    private val postState: MutableState<HallPost?>,
    private val view: View,
    private val noticeState: MutableState<String?>,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "表决 · 赞成 " + vote.yes + " · 反对 " + vote.no,
                color = colors.text,
                style = type.rowTitle,
            )
            // remainingText may return null, and then the time-left suffix is dropped, so the line
            // ends right after the quorum count.
            val remaining = remainingText(vote.endsAt)
            val suffix = if (remaining == null) "" else " · 还剩 " + remaining
            Text(
                text = "至少 " + vote.quorum + " 人参与才算数" + suffix,
                color = colors.muted,
                style = type.caption,
            )
            if (vote.myVote != null) {
                // Any myVote value other than "yes" is shown as the opposing choice.
                Text(
                    text = "你投了：" +
                        (if (vote.myVote == "yes") "赞成" else "反对") +
                        "（结束前可以改票）",
                    color = colors.accent,
                    style = type.secondary,
                )
            }
            // Buttons appear only when canVote is true; otherwise the members-only notice appears
            // only while the post status is "open", so a closed vote shows just the tally lines.
            if (vote.canVote) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SoftButton(
                        "反对",
                        {
                            scope.launch {
                                // runCatching turns a failed request into a Result, so the error
                                // is shown instead of escaping the coroutine.
                                val result = runCatching { ctx.api.hallVote(postId, "no") }
                                if (result.isSuccess) {
                                    // getOrThrow cannot throw here because isSuccess was checked.
                                    postState.value = result.getOrThrow()
                                    Haptics.confirm(view)
                                }
                                // Exactly one of the success and error branches runs, since a
                                // Result holds either a value or an exception.
                                val error = result.exceptionOrNull()
                                if (error != null) {
                                    noticeState.value = userMessage(error)
                                    Haptics.reject(view)
                                }
                            }
                        },
                        Modifier.weight(1f),
                    )
                    // Mirrors the opposing button but sends "yes"; it shares the same success and
                    // failure handling.
                    PrimaryButton(
                        "赞成",
                        {
                            scope.launch {
                                val result = runCatching { ctx.api.hallVote(postId, "yes") }
                                if (result.isSuccess) {
                                    postState.value = result.getOrThrow()
                                    Haptics.confirm(view)
                                }
                                val error = result.exceptionOrNull()
                                if (error != null) {
                                    noticeState.value = userMessage(error)
                                    Haptics.reject(view)
                                }
                            }
                        },
                        Modifier.weight(1f),
                    )
                }
            } else if (post.status == "open") {
                // Shown to a viewer who cannot vote while the post is still open.
                Text(
                    text = "只有在任委员可以参与表决",
                    color = colors.subtle,
                    style = type.caption,
                )
            }
        }
    }
}

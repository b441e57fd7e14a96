/*
 * Renders a finished exam's outcome as a centered column: the score over the total, a pass or fail
 * message, and an optional next-attempt time.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

internal class ExamResultContent(private val finished: ExamResult, private val type: KcType, private val colors: KcColors) : @Composable () -> Unit {
    @Composable override fun invoke() {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(
                6.dp,
            ), horizontalAlignment = Alignment.CenterHorizontally) {
                // The score is colored ok when passed and danger otherwise, e.g. "7 / 10".
                Text("${finished.score} / ${finished.total}", color = if (finished.passed) colors.ok else colors.danger, style = type.display)
                // The `+` sits inside the else branch, so the attempts-left suffix belongs only to
                // the failure message. It is dropped when attemptsLeft is zero or below.
                Text(
                    if (finished.passed) "通过了！回到风纪首页就可以申请成为委员。"
                    else "没有通过，答对 ${finished.passScore} 题才算通过。" +
                        if (finished.attemptsLeft > 0) "还可以再考 ${finished.attemptsLeft} 次。" else "",
                    color = colors.muted, style = type.secondary,
                )
                // Unlike the info card, this card draws the next-attempt time in the muted color.
                finished.nextAttemptAt?.let { Text("下次可考：${dateTimeText(it)}", color = colors.muted, style = type.caption) }
            }
    }
}

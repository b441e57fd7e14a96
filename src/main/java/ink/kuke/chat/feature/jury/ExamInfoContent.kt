/*
 * Renders an exam summary card from an ExamState as a padded column of texts, styled with the
 * given KcType and KcColors. Because the class implements a composable function type, an instance
 * can be passed wherever a composable lambda is expected.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

internal class ExamInfoContent(private val state: ExamState, private val type: KcType, private val colors: KcColors) : @Composable () -> Unit {
    @Composable override fun invoke() {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(
                6.dp,
            )) {
                // Only the title switches on state.passed. The other lines show the same fields
                // either way.
                Text(if (state.passed) "你已通过入门考试" else "入门考试", color = colors.text, style = type.title)
                Text(
                    "${state.total} 题，答对 ${state.passScore} 题通过，限时 ${state.timeLimitMinutes} 分钟；" +
                        "可以不答完就交，没答的按答错。",
                    color = colors.muted, style = type.secondary,
                )
                // When lastResult is null, the elvis yields an empty suffix, so the line shows
                // only the used/max count, e.g. 2/3.
                Text(
                    "已考 ${state.attemptsUsed}/${state.attemptsMax} 次" +
                        (state.lastResult?.let { " · 上次 ${it.score} 分" } ?: ""),
                    color = colors.muted, style = type.caption,
                )
                // The next-attempt row appears only when nextAttemptAt is non-null, and it is
                // drawn in the warn color.
                state.nextAttemptAt?.let {
                    Text("下次可考：${dateTimeText(it)}", color = colors.warn, style = type.caption)
                }
            }
    }
}

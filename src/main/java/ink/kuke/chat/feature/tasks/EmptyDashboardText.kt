/*
 * Shows the dashboard's empty-state line as lazy-list item content, in the muted color and
 * secondary style.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

@Composable
internal fun LazyItemScope.EmptyDashboardText(colors: KcColors) {
    // The text says that no task is overdue or due today.
    Text(
        "没有逾期或今天到期的任务",
        color = colors.muted,
        style = KcTheme.type.secondary,
        modifier = Modifier.padding(8.dp),
    )
}

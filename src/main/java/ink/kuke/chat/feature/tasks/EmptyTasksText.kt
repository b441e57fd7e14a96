/*
 * Shows the board column's empty-state line. TaskBoardEmptyItem wraps it as the lambda a lazy list
 * takes for an item.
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
internal fun LazyItemScope.EmptyTasksText(colors: KcColors) {
    // The subtle color and caption style give this line a quieter look than the dashboard's empty
    // text, which uses muted and secondary.
    Text(
        "没有任务",
        color = colors.subtle,
        style = KcTheme.type.caption,
        modifier = Modifier.padding(8.dp),
    )
}

/** The board column's empty row ([EmptyTasksText]) as lazy-list item content. */
internal fun TaskBoardEmptyItem(colors: KcColors): @Composable LazyItemScope.() -> Unit = { EmptyTasksText(colors) }

/*
 * Returns a lazy-list item lambda that shows one muted, padded group label; the label comes from
 * counting whole days between the given date and the current local date.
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
import java.time.LocalDate
import java.time.temporal.ChronoUnit

// Day header of the activity list: today, yesterday, month/day, or "earlier" when there is no day
internal fun activityDayHeader(day: LocalDate?, colors: KcColors): @Composable LazyItemScope.() -> Unit = {
    val dayLabel = day?.let {
        // Counted in whole calendar days, so a date two days back gives 2.
        val diff = ChronoUnit.DAYS.between(it, LocalDate.now()).toInt()
        // Only 0 and 1 get relative words; 2 or more, or a negative count for a future date, use
        // month/day.
        when (diff) {
            0 -> "今天"
            1 -> "昨天"
            else -> "${it.monthValue}月${it.dayOfMonth}日"
        }
    }

    val text = dayLabel ?: "更早"
    Text(text, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = colors.muted, style = KcTheme.type.group)
}

/*
 * Shows the urgent section's heading, with the number of urgent tasks as its hint.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.UrgentSectionLabel(urgent: List<TaskItem>) {
    SectionLabel("需要尽快处理", hint = urgent.size.toString())
}

/*
 * Shows the list's error in a full-width, 280 dp tall error box whose retry goes back through the
 * view model.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.TopicErrorItem(
    list: PostList,
    vm: TopicViewModel,
) {
    // A null error becomes an empty message, so ErrorBox always gets a string.
    val error = list.error ?: ""
    // Keyed on vm, so the retry action is rebuilt only when the view model changes.
    val onRetry = remember(vm) { TopicRetryAction(vm) }
    ink.kuke.chat.feature.feed.ErrorBox(
        error,
        onRetry,
        Modifier
            .fillMaxWidth()
            .height(280.dp),
    )
}

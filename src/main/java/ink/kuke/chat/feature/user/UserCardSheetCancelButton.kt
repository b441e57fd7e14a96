/*
 * Renders a muted text button whose only effect on click is setting the caller's shared showTitle
 * flag to false.
 */
package ink.kuke.chat.feature.user

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ink.kuke.chat.ui.theme.KcColors

@Composable
internal fun UserCardSheetCancelButton(
    showTitle: MutableState<Boolean>,
    colors: KcColors
) {
    TextButton(onClick = { showTitle.value = false }) {
        Text("取消", color = colors.muted)
    }
}

/*
 * Cancel text in the muted colour; the RowScope receiver ties it to row content like TextButton's.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors

@Composable
internal fun RowScope.CancelMuteLabel(colors: KcColors) {
    Text("取消", color = colors.muted)
}

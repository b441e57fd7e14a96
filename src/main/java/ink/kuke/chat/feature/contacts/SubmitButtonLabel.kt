/*
 * Gives the join-request dialog's submit label, in the accent color and semi-bold weight.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ink.kuke.chat.ui.theme.KcColors

// Submit button label inside the join-request dialog.
@Composable
private fun RowScope.SubmitButtonLabel(colors: KcColors) {
    // As a RowScope extension, it can only be placed inside a row-based content slot.
    Text("提交申请", color = colors.accent, fontWeight = FontWeight.W600)
}

package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ink.kuke.chat.ui.theme.KcColors

@Composable
private fun RowScope.ConfirmDialogConfirmText(confirmLabel: String, danger: Boolean, c: KcColors) {
    // Destructive confirmations use the danger color, others the accent, both bolder than the
    // muted cancel label.
    Text(
        confirmLabel,
        color = if (danger) c.danger else c.accent,
        fontWeight = FontWeight.W600,
    )
}

@Composable
private fun RowScope.ConfirmDialogCancelText(c: KcColors) {
    Text("取消", color = c.muted)
}

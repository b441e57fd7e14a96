package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ink.kuke.chat.ui.theme.KcColors

// 删除按钮文本。
@Composable
private fun RowScope.DeleteText(colors: KcColors) =
    Text("删除", color = colors.danger)

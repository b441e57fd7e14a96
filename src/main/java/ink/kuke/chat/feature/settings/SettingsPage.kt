/*
 * Wraps KcPage with a column holding an optional failure banner above the page content. The
 * content sits in a weighted Box, so it gets exactly the height the banner leaves.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.theme.KcTheme

/**
 * 设置风格的页面：标题栏带返回，[actions] 在标题栏末端；[onRetry] 不为 null 时内容上方有一条「加载失败」与重试。
 */
@Composable
fun SettingsPage(
    title: String,
    onBack: () -> Unit,
    onRetry: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable () -> Unit,
) {
    KcPage(title = title, onBack = onBack, actions = actions) {
        Column(Modifier.fillMaxSize()) {
            // The banner is driven only by onRetry; callers pass null once loading succeeds.
            if (onRetry != null) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(KcTheme.colors.danger.copy(alpha = 0.10f))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "加载失败",
                        modifier = Modifier.weight(1f),
                        color = KcTheme.colors.danger,
                        style = KcTheme.type.secondary,
                    )
                    SecondaryButton("重试", onClick = onRetry)
                }
            }
            // Without weight(1f), content that fills its height could push past the bottom when
            // the banner is shown.
            Box(Modifier.weight(1f)) { content() }
        }
    }
}

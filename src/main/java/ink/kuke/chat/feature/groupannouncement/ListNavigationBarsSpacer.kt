package ink.kuke.chat.feature.groupannouncement

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * 底部系统栏安全距。
 */
internal val listNavigationBarsSpacer: @Composable LazyItemScope.() -> Unit = {
    Box(modifier = Modifier.navigationBarsPadding())
}

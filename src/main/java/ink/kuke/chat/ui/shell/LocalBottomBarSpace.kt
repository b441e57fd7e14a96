package ink.kuke.chat.ui.shell

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 底部标签栏占去的高度，标签页用它给列表留出底部空白；标签栏之外为 0。 */
val LocalBottomBarSpace = compositionLocalOf<Dp> { 0.dp }

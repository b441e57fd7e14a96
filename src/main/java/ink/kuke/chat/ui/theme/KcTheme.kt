package ink.kuke.chat.ui.theme

import androidx.compose.runtime.Composable

/** Accessors for the active theme: `KcTheme.colors`, `KcTheme.type`. */
object KcTheme {
    /**
     * Composable getter, so it only works inside composition and reads the nearest provided value.
     */
    val colors: KcColors
        @Composable get() = LocalKcColors.current

    val type: KcType
        @Composable get() = LocalKcType.current
}

/*
 * Gift accent colors that follow the theme; each getter is composable and checks
 * KcTheme.colors.isDark on every read.
 */
package ink.kuke.chat.feature.gifts

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ink.kuke.chat.ui.theme.KcTheme

/** 赠送功能专属色：玫瑰色与金色，随深浅主题切换。 */
object GiftColors {
    /**
     * Each rose shade picks a separate dark-theme value instead of adjusting the light one.
     */
    val rose: Color @Composable get() = if (KcTheme.colors.isDark) Color(0xFFFF7DB8) else Color(0xFFD9468F)
    val roseHi: Color @Composable get() = if (KcTheme.colors.isDark) Color(0xFFFF93C4) else Color(0xFFF0609F)
    val roseLo: Color @Composable get() = if (KcTheme.colors.isDark) Color(0xFFE7609F) else Color(0xFFC2337C)
    /** 玫瑰色的淡染 */
    val roseSoft: Color @Composable get() = rose.copy(alpha = if (KcTheme.colors.isDark) 0.16f else 0.12f)
    /**
     * Gold is a second accent, alongside the rose shades.
     */
    val gold: Color @Composable get() = if (KcTheme.colors.isDark) Color(0xFFFFC35C) else Color(0xFFE59A1F)
}

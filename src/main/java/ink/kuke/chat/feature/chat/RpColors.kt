/*
 * Holds fixed red, gold, ink and paper colors for red packet visuals. Only amount() depends on the
 * current theme, so it must be called inside composition.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import ink.kuke.chat.ui.theme.KcTheme

/** 红包配色。 */
object RpColors {
    val Red = Color(0xFFE8473A)
    val RedDeep = Color(0xFFC62F24)
    val RedDark = Color(0xFFA9241B)
    val FlapTop = Color(0xFFF2604B)
    val FlapBottom = Color(0xFFE04A3A)
    /**
     * These golds are fixed, while amount() picks its own gold by theme.
     */
    val Gold = Color(0xFFFFD98A)
    val GoldLight = Color(0xFFFFF0C2)
    val GoldDeep = Color(0xFFE8A93A)
    val Ink = Color(0xFF7A2A0C)
    val CoinFace = Color(0xFFF6CD78)
    val CoinRing = Color(0xFFD9A443)
    val Paper = Color(0xFFFFF4DF)

    /** 金额文字色：深色主题用浅金，浅色主题用深金。 */
    @Composable
    fun amount(): Color = Color(if (KcTheme.colors.isDark) 0xFFF5C86A else 0xFFC9801A)
}

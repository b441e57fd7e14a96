/*
 * Models the pieces that bot text is split into; Text also picks its typography from its heading
 * level.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import ink.kuke.chat.ui.theme.KcTheme

/** 机器人文本被切成这些块：文本段、代码段、按钮组。 */
sealed interface BotBlock {
    /**
     * @param level 标题级别。0 = 正文，1/2 用 title 样式，3 及以上用 rowTitle 样式。
     */
    data class Text(val text: String, val level: Int = 0, val quote: Boolean = false) : BotBlock {
        /**
         * Must run inside composition because it reads KcTheme; a negative level falls through to
         * body, the same as 0.
         */
        @Composable
        fun style(): TextStyle = when {
            level in 1..2 -> KcTheme.type.title
            level >= 3 -> KcTheme.type.rowTitle
            else -> KcTheme.type.body
        }
    }

    data class Buttons(val buttons: List<BotButton>) : BotBlock
    data class Code(val code: String) : BotBlock
}

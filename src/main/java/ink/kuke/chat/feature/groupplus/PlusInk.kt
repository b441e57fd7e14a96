package ink.kuke.chat.feature.groupplus

import androidx.compose.ui.graphics.Color

/** Plus 调色盘 */
data class PlusInk(
    val ink: Color,        // 主色
    val onInk: Color,      // 墨色上的文字
    val line: Color,       // 细分隔线
    val lineStrong: Color, // 强分隔线
    val wash: Color,       // 底色
    val wash2: Color,      // 次级底
    val sub: Color,        // 次要文字
    val faint: Color,      // 极淡
    val warn: Color,
    val bad: Color,
    val dark: Boolean,
)

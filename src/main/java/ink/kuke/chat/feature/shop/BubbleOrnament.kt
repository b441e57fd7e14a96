package ink.kuke.chat.feature.shop

import androidx.compose.ui.graphics.Color

/**
 * 对话框装饰物——一件绑在对话框某个角上的小物。
 */
class BubbleOrnament internal constructor(
    val key: String,
    /** 首字符是所在的边（'t' 上 / 'b' 下），见 [BubbleSkin]。 */
    val corner: String,
    val color: Color,
    val size: Int,
    val animated: Boolean,
)
